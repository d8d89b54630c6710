package beldetia.marvin.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class ToggleButtonActionGroupCleanUp implements ContainerListener,
        PopupMenuListener {
    private JPopupMenu popupMenu = null;
    private JMenu topMenu = null;
    private JMenu menu;
    private Container parentContainer = null;
    private Container menuBar = null;
    private ActionRadioButtonMenuItem[] items;

    /**
     * Walks up the menu hierarchy from the given menu. If it ends in a menu
     * bar, listens for the top menu being removed from it; otherwise listens
     * for the top-level popup menu becoming invisible. In both cases the
     * items are then detached from their actions.
     */
    public ToggleButtonActionGroupCleanUp(JMenu menu,
            ActionRadioButtonMenuItem[] items) {
        this.items = items;
        this.menu = menu;
        Component component = menu;
        JMenu topMenu = null;
        // The walk stops on reaching a menu bar, a null invoker or parent, or any other
        // component type, such as the component that invoked a context menu.
        while (component != null) {
            if (component instanceof JPopupMenu) {
                popupMenu = (JPopupMenu) component;
                // A popup's parent is not its owner; the invoker leads back up to the menu that
                // opened it.
                component = popupMenu.getInvoker();
                if (component instanceof JMenu) {
                    topMenu = (JMenu) component;
                }
            } else if (component instanceof JMenu) {
                topMenu = (JMenu) component;
                popupMenu = topMenu.getPopupMenu();
                component = component.getParent();
            } else if (component instanceof JMenuBar) {
                menuBar = (JMenuBar) component;
                this.topMenu = topMenu;
                // The parent of the starting menu, not of the top menu, so removal of that submenu
                // from its own container is also observed.
                parentContainer = menu.getParent();
                break;
            } else {
                component = null;
            }
        }
        if (parentContainer != null) {
            parentContainer.addContainerListener(this);
        }
        if (menuBar != null) {
            menuBar.addContainerListener(this);
        } else {
            // With no menu bar found, popupMenu is the outermost popup reached; a null starting
            // menu would leave it null and fail here.
            popupMenu.addPopupMenuListener(this);
        }
    }

    @Override
    public void componentAdded(ContainerEvent event) {
        // nothing to do
    }

    @Override
    public void componentRemoved(ContainerEvent event) {
        // Removal of the top menu, or of the starting menu from its parent, triggers cleanup; other
        // children are ignored.
        if (event.getChild() == topMenu || event.getChild() == menu) {
            removeItems();
            if (parentContainer != null) {
                parentContainer.removeContainerListener(this);
            }
            if (menuBar != null) {
                menuBar.removeContainerListener(this);
            }
        }
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
        // nothing to do
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
        removeItems();
        // Cleanup runs on the first hiding of the popup, after which the listener detaches itself.
        popupMenu.removePopupMenuListener(this);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent event) {
        // nothing to do
    }

    /**
     * Detaches every item from its action.
     */
    private void removeItems() {
        for (int i = 0; i < items.length; ++i) {
            items[i].removeFromAction();
        }
    }
}
