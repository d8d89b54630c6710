/*
 * Checks that ToggleButtonActionGroupCleanUp, for a group of radio items under a submenu, and
 * ActionMenuItemCleanUp, for a single item, detach items from their action when the top menu
 * leaves its menu bar or the context popup hides. attached probes the link by disabling the action
 * and seeing whether the shared item follows, then restores both. Each test builds its own item
 * and menus.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.junit.Test;

public class MenuCleanUpTest {

    private final Action action = new AbstractAction("Item") {
        public void actionPerformed(ActionEvent e) {
        }
    };
    private final ActionRadioButtonMenuItem item = new ActionRadioButtonMenuItem(action);

    /** Whether the item still follows the action's enabled state. */
    private boolean attached() {
        // Both the action and the item are re-enabled afterwards, since a detached item does not
        // follow the action back and the next probe must start enabled.
        action.setEnabled(false);
        boolean following = !item.isEnabled();
        action.setEnabled(true);
        item.setEnabled(true);
        return following;
    }

    private JPopupMenu contextMenu() {
        JPopupMenu popup = new JPopupMenu();
        // Gives the popup an invoker, as a context menu has.
        popup.setInvoker(new JPanel());
        return popup;
    }

    private static void showAndHide(JPopupMenu popup) {
        popup.setVisible(true);
        popup.setVisible(false);
    }

    @Test
    public void groupInMenuBarIsDetachedWhenItsTopMenuIsRemoved() {
        JMenuBar bar = new JMenuBar();
        JMenu top = new JMenu("Top");
        JMenu other = new JMenu("Other");
        JMenu sub = new JMenu("Sub");
        bar.add(top);
        bar.add(other);
        top.add(sub);
        sub.add(item);
        new ToggleButtonActionGroupCleanUp(sub, new ActionRadioButtonMenuItem[] {item});

        // Removing an unrelated menu leaves the group attached.
        bar.remove(other);
        assertTrue(attached());
        bar.remove(top);
        assertFalse(attached());
    }

    /**
     * The timeout fails the test instead of letting it hang if showing the popup does not return.
     */
    @Test(timeout = 10000)
    public void groupInContextMenuIsDetachedWhenThePopupHides() {
        JPopupMenu popup = contextMenu();
        JMenu sub = new JMenu("Sub");
        popup.add(sub);
        sub.add(item);
        new ToggleButtonActionGroupCleanUp(sub, new ActionRadioButtonMenuItem[] {item});

        assertTrue(attached());
        // Hiding the popup, not showing it, is what detaches.
        showAndHide(popup);
        assertFalse(attached());
    }

    @Test
    public void menuItemIsDetachedWhenItsTopMenuLeavesTheBar() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        bar.add(file);
        file.add(item);
        new ActionMenuItemCleanUp(file, item);

        assertTrue(attached());
        bar.remove(file);
        assertFalse(attached());
    }

    @Test
    public void menuItemIsDetachedWhenItsPopupHides() {
        JPopupMenu popup = contextMenu();
        popup.add(item);
        new ActionMenuItemCleanUp(popup, item);

        assertTrue(attached());
        showAndHide(popup);
        assertFalse(attached());
    }
}
