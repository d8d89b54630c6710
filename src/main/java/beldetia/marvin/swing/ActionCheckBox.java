/*
 * A check box bound to an Action the same way as ActionButton, reusing its configure and
 * updateFromEvent helpers. The box's text, mnemonic, enabled and selected state follow the action
 * until removeFromAction is called. Its serialized form mirrors ActionButton's: a marker byte, the
 * default fields, then the action.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JCheckBox;

/**
 * A JCheckBox based implementation of the MActionComponent interface.
 * @see ActionButton
 * @see MActionComponent
 *
 */
public class ActionCheckBox extends JCheckBox
        implements MActionComponent, PropertyChangeListener {

    private static final long serialVersionUID = 6131344149171552165L;
    private transient boolean listening = true;
    private transient Action action;

    /**
     * Constructor for object instances.
     *
     * @param action An Action instance.
     */
    public ActionCheckBox(Action action) {
        super((String) action.getValue(Action.NAME));

        // Runs before the listener is added, so the starting state comes from the action's current
        // values rather than from events.
        ActionButton.configure(this, action);
        action.addPropertyChangeListener(this);
        this.action = action;
    }

    /**
     * Always returns null.
     *
     * @return null
     */
    public Object getCurrentTarget() {
        return null;
    }

    public void removeFromAction() {
        action.removePropertyChangeListener(this);
    }

    public void propertyChange(PropertyChangeEvent event) {
        if (listening) {
            ActionButton.updateFromEvent(this, event);
        }
    }

    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        oos.writeByte(0);
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        // The marker byte is read and discarded so the stream lines up with writeObject before the
        // action is read.
        ois.readByte();
        ois.defaultReadObject();
        action = (Action) ois.readObject();
        listening = true;
    }

}
