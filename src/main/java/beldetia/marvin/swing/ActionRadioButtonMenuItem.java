/*
 * Radio button menu item that takes its text and state from an Action and follows it. The
 * constructor copies the state through ActionButton.configure and registers the item as a property
 * listener; propertyChange hands events to ActionButton.updateFromEvent while listening is set,
 * and removeFromAction unregisters it. Because action is transient, writeObject writes a leading
 * byte, the default fields and then the action, and readObject reads them back in the same order.
 */
package beldetia.marvin.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * A JRadioButtonMenuItem derivative that also implements the MActionComponent
 * interface.
 * @see ActionButton
 * @see MActionComponent
 *
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem
        implements MActionComponent, PropertyChangeListener {

    private static final long serialVersionUID = 4032667212358741923L;

    /**
     * Transient, so it is false after deserialization until readObject sets it back to true.
     */
    private transient boolean listening = true;
    private transient Action action;

    /**
     * Constructor for object instances.
     *
     * @param action An Action instance.
     */
    public ActionRadioButtonMenuItem(Action action) {
        // The item's text is the action's NAME value.
        super((String) action.getValue(Action.NAME));

        ActionButton.configure(this, action);
        action.addPropertyChangeListener(this);
        this.action = action;
    }

    /**
     * Always returns null.
     *
     * @return null
     * @see MActionComponent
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
        // The leading byte is read and discarded in readObject; the write and read orders must
        // stay identical or the stream misaligns.
        oos.writeByte(0);
        oos.defaultWriteObject();
        oos.writeObject(action);
    }

    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {
        ois.readByte();
        ois.defaultReadObject();
        // Restores the transient action so removeFromAction has a listener source after
        // deserialization.
        action = (Action) ois.readObject();
        listening = true;
    }

}
