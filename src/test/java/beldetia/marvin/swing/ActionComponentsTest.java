/*
 * Builds one of each action component from a single shared action and checks that each copies the
 * action's name, command, mnemonic, enabled and selected state, runs the action when clicked,
 * follows later state changes until removeFromAction, and still works with its action after a Java
 * serialization round trip. CountingAction counts its runs so clicks can be checked.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;

import org.junit.Test;

public class ActionComponentsTest {

    static class CountingAction extends AbstractAction {
        int runs;

        /**
         * selected is an Object so tests can pass null or non-Boolean values.
         */
        CountingAction(Object selected) {
            super("Bold");
            putValue(ACTION_COMMAND_KEY, "bold");
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue("selected", selected);
        }

        public void actionPerformed(ActionEvent e) {
            runs++;
        }
    }

    /** One of each action component, all made from the same action. */
    static AbstractButton[] componentsFor(Action action) {
        // Four components; their count is what the run total is compared with.
        return new AbstractButton[] {new ActionButton(action),
                new ActionCheckBox(action), new ActionToggleButton(action),
                new ActionRadioButtonMenuItem(action)};
    }

    @Test
    public void takesTheActionsStateAndRunsIt() {
        CountingAction action = new CountingAction(Boolean.TRUE);
        AbstractButton[] components = componentsFor(action);
        for (AbstractButton c : components) {
            assertEquals("Bold", c.getText());
            assertEquals("bold", c.getActionCommand());
            assertEquals(KeyEvent.VK_B, c.getMnemonic());
            assertTrue(c.isEnabled());
            assertTrue(c.isSelected());
            // Each click runs the shared action once, so runs ends equal to the number of
            // components.
            c.doClick();
        }
        assertEquals(components.length, action.runs);

        // The string "true" is not Boolean.TRUE, so the components start unselected.
        CountingAction notSelected = new CountingAction("true");
        notSelected.setEnabled(false);
        for (AbstractButton c : componentsFor(notSelected)) {
            assertFalse(c.isSelected());
            assertFalse(c.isEnabled());
        }
    }

    @Test
    public void followsTheActionUntilRemoved() {
        CountingAction action = new CountingAction(null);
        AbstractButton[] components = componentsFor(action);
        // Changes made after construction reach every component through its property listener.
        action.setEnabled(false);
        action.putValue("selected", Boolean.TRUE);
        for (AbstractButton c : components) {
            assertFalse(c.isEnabled());
            assertTrue(c.isSelected());
        }
        // A non-Boolean "selected" value deselects.
        action.putValue("selected", "yes");
        for (AbstractButton c : components) {
            assertFalse(c.isSelected());
            ((MActionComponent) c).removeFromAction();
        }
        // After removeFromAction the components keep their last state: still disabled and
        // unselected.
        action.setEnabled(true);
        action.putValue("selected", Boolean.TRUE);
        for (AbstractButton c : components) {
            assertFalse(c.isEnabled());
            assertFalse(c.isSelected());
        }
    }

    @Test
    public void survivesSerializationWithItsAction() throws Exception {
        for (AbstractButton c : componentsFor(new CountingAction(Boolean.TRUE))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(c);
            out.close();
            AbstractButton copy = (AbstractButton) new ObjectInputStream(
                    new ByteArrayInputStream(bytes.toByteArray())).readObject();

            // The copy holds its own deserialized action, found among its action listeners.
            CountingAction copiedAction = null;
            for (ActionListener l : copy.getActionListeners()) {
                if (l instanceof CountingAction) {
                    copiedAction = (CountingAction) l;
                }
            }
            copy.doClick();
            // The copied counter started from the serialized 0, so one click gives 1.
            assertEquals(1, copiedAction.runs);
            copiedAction.setEnabled(false);
            // The copy still follows its copied action after deserialization.
            assertFalse(copy.isEnabled());
            ((MActionComponent) copy).removeFromAction();
            copiedAction.setEnabled(true);
            // Once detached, re-enabling the action no longer enables the copy.
            assertFalse(copy.isEnabled());
        }
    }
}
