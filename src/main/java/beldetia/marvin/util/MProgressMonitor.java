package beldetia.marvin.util;

/**
 * Progress monitor with a hierarchy of levels. Level 0 is the top, each
 * further level is the child of the one above it.
 *
 */
public interface MProgressMonitor {

    /**
     * @return A new monitor of the same kind.
     */
    MProgressMonitor newInstance();

    /**
     * @return The monitor of the next level, or null.
     */
    MProgressMonitor getChild();

    /**
     * @return The level of this monitor.
     */
    int getLevel();

    /**
     * Starts the progress of this level.
     * @param message The label; %k stands for the value, %M for the maximum.
     * @param minimum The minimum value.
     * @param maximum The maximum value.
     */
    void initProgressMonitor(String message, int minimum, int maximum);

    /**
     * @param value The new value.
     * @return false if the work is canceled.
     */
    boolean setProgressValue(int value);

    int getMaximum();

    void setMaximum(int maximum);

    /**
     * Once true, setProgressValue returns false.
     */
    boolean isCanceled();

    /**
     * Whether the dialog of this monitor is currently shown, not whether work is still running.
     */
    boolean isDialogVisible();

}
