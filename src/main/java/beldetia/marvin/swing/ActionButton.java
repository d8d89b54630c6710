/*
 * A Swing button bound to an Action: it takes its label, action command, mnemonic, enabled and
 * "selected" state from the action, forwards clicks to it, and then follows the action's
 * "selected" and "enabled" property changes. The static configure and updateFromEvent helpers are
 * shared with the check box and toggle-button variants. The button listens to the action until
 * removeFromAction is called. Custom serialization writes the transient action after a leading
 * byte and the default fields.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;

/**
 * A JButton derivative that also implements the MActionComponent interface.
 * @see MActionComponent
 *
 */
public class ActionButton extends JButton
        implements MActionComponent, PropertyChangeListener {

    private static final long serialVersionUID = 2230794873504101456L;

    private transient boolean listening = true;
    private transient Action action;

    /**
     * Constructor for object instances.
     *
     * @param action The attached Action instance.
     */
    public ActionButton(Action action) {
        super((String) action.getValue(Action.NAME));

        configure(this, action);
        action.addPropertyChangeListener(this);
        this.action = action;
    }

    /**
     * @return Always null.
     * @see MActionComponent
     */
    public Object getCurrentTarget() {
        return null;
    }

    /**
     * Stops only the property-change updates; the button stays an ActionListener of the action, so
     * clicks still reach it.
     */
    public void removeFromAction() {
        action.removePropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent event) {
        if (listening) {
            updateFromEvent(this, event);
        }
    }

    /**
     * Configure and associate the component with the given action.
     */
    static void configure(AbstractButton button, Action action) {
        // The action's command must be a String and its mnemonic an Integer or null, or the casts
        // throw ClassCastException.
        button.setActionCommand((String) action.getValue(Action.ACTION_COMMAND_KEY));

        Integer mnemonic = (Integer) action.getValue(Action.MNEMONIC_KEY);

        if (mnemonic != null) {
            button.setMnemonic(mnemonic.intValue());
        }

        button.setEnabled(action.isEnabled());

        Object selected = action.getValue("selected");

        // Only a Boolean true selects the button; a missing or non-Boolean value leaves it
        // unselected.
        button.setSelected((selected != null) && (selected instanceof Boolean) &&
                ((Boolean) selected).booleanValue());
        button.addActionListener(action);
    }

    /**
     * Process property change events.
     */
    static void updateFromEvent(AbstractButton button, PropertyChangeEvent event) {
        // Only "selected" and "enabled" are handled; a non-Boolean new value switches that state
        // off.
        String pname = event.getPropertyName();

        if (pname.equals("selected")) {
            Object newVal = event.getNewValue();

            button.setSelected((newVal instanceof Boolean) && ((Boolean) newVal).booleanValue());
        } else if (pname.equals("enabled")) {
            Object newVal = event.getNewValue();

            button.setEnabled((newVal instanceof Boolean) && ((Boolean) newVal).booleanValue());
        }
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        // writeObject and readObject must keep the same order of byte, default fields and action.
        oos.writeByte(0);
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        ois.readByte();
        ois.defaultReadObject();
        action = (Action) ois.readObject();
        // Transient fields come back false after deserialization, so listening is set again here.
        listening = true;
    }

}
