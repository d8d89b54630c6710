/*
 * Detaches a menu-bound action component from its Action once the menu holding it goes away. The
 * constructor walks up from the container through popup invokers and JMenu parents. If it reaches
 * a JMenuBar, it waits for the top menu or the container to be removed; otherwise it waits for the
 * nearest popup to become invisible. Either event calls removeFromAction.
 */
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

class ActionMenuItemCleanUp implements ContainerListener, PopupMenuListener {

    private Container container;
    private JPopupMenu popupMenu = null;
    private JMenu menu = null;
    private Container parentContainer = null;
    private Container menuBar = null;

    private MActionComponent actionComponent;

    public ActionMenuItemCleanUp(Container container, MActionComponent menuItem) {
        this.container = container;
        this.actionComponent = menuItem;
        // go up and look for popup
        Component parentC = container;
        Component oldParent = null;

        // Example: an item in a submenu of a bar menu goes submenu popup, submenu JMenu, outer
        // popup, outer JMenu, JMenuBar, leaving menu as the outer JMenu.
        while (parentC != null) {
            if (parentC instanceof JPopupMenu) {
                popupMenu = (JPopupMenu) parentC;
                parentC = popupMenu.getInvoker();

                if (parentC instanceof JMenu) {
                    oldParent = parentC;
                }

            } else if (parentC instanceof JMenu) {
                oldParent = parentC;
                popupMenu = ((JMenu) parentC).getPopupMenu();
                parentC = parentC.getParent();
            } else if (parentC instanceof JMenuBar) {
                menuBar = (JMenuBar) parentC;
                menu = (JMenu) oldParent;
                parentContainer = container.getParent();

                if (parentContainer != null) {
                    parentContainer.addContainerListener(this);
                }

                menuBar.addContainerListener(this);
                return;
            } else {
                // Any other ancestor ends the walk, so the container must lie inside a popup or
                // JMenu for the listener below to be added.
                parentC = null;
            }
        }

        popupMenu.addPopupMenuListener(this);
    }

    public void componentAdded(ContainerEvent e) {
    }

    public void componentRemoved(ContainerEvent e) {
        // The top menu leaving the bar, or the container leaving its parent menu, ends the menu.
        if ((e.getChild() == menu) || (e.getChild() == container)) {
            release();

            if (parentContainer != null) {
                parentContainer.removeContainerListener(this);
            }

            if (menuBar != null) {
                menuBar.removeContainerListener(this);
            }
        }
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        release();
        popupMenu.removePopupMenuListener(this);
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    private void release() {
        actionComponent.removeFromAction();
    }

}
