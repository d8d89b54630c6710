package beldetia.marvin.swing;

/**
 * A component made from an Action that follows the action's state until it
 * is detached from it.
 * @see ActionButton
 *
 */
public interface MActionComponent {

    /**
     * @return The target the action is currently applied to, or null.
     */
    Object getCurrentTarget();

    /**
     * Stops following the action's state.
     */
    void removeFromAction();

}
