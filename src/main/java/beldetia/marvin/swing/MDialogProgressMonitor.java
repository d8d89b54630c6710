package beldetia.marvin.swing;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Implementation of the MProgressMonitor interface which pops up a dialog
 * window with progressbars. This dialog has a Cancel button to cancel work and
 * a hierarchical design with the given number of levels.
 *
 * @see MProgressMonitor
 */
public class MDialogProgressMonitor
        implements MProgressMonitor {

    private Component parentComponent = null;
    private JDialog dialog;
    private JOptionPane optionPane;
    private boolean showing;
    private JProgressBar[] progressBars;
    private int[] values;
    private JLabel[] labels;
    private String[] messages;
    private Object message;
    private boolean canceled = false;
    private Object[] options = null;
    private long startTime;
    /**
     * A dialog is considered only after millisToDecideToPopup, and shown only if the projected
     * total time reaches millisToPopup.
     */
    private int millisToDecideToPopup = 500;
    private int millisToPopup = 2000;
    private int[] minimums;
    /**
     * Level 0 is this monitor; levels 1 to levels-1 are the Child chain, and all levels share the
     * per-level arrays below.
     */
    private int levels = 1;
    private int[] maximums;
    private int[] lastReported;
    private int[] steps;
    private boolean modal = false;
    private Child child = null;

    /**
     * Constructor for hierarchy top object instances.
     *
     * @param parentComponent The parent component.
     */
    public MDialogProgressMonitor(Component parentComponent, Object message) {
        this(parentComponent, message, 1);
    }

    /**
     * Constructor for hierarchy top object instances.
     *
     * @param parentComponent The parent component.
     */
    public MDialogProgressMonitor(Component parentComponent, Object message,
            int levels) {
        this.parentComponent = parentComponent;
        this.message = message;
        options = new Object[1];
        options[0] = "Cancel";
        this.levels = levels;
        // With one level there is no child, and getChild returns null.
        child = levels > 1 ? new Child(1) : null;
    }

    /**
     * Modal mode means, that the user can't use any menus on the screen until
     * the operation is finished.
     */
    public void setModal(boolean modal) {
        this.modal = modal;
    }

    /**
     * Creates a new monitor with the same parent, message, levels and popup
     * timings.
     * @return The new monitor.
     */
    public MProgressMonitor newInstance() {
        // Copies parent, message, levels and popup timings; the modal flag starts false again.
        MDialogProgressMonitor that =
                new MDialogProgressMonitor(parentComponent, message, levels);
        that.setMillisToDecideToPopup(millisToDecideToPopup);
        that.setMillisToPopup(millisToPopup);

        return that;
    }

    public MProgressMonitor getChild() {
        return child;
    }

    public int getLevel() {
        return 0;
    }

    /**
     * @see MProgressMonitor
     */
    public void close() {
        // Runs on the event thread, so it takes effect after an already queued show. Since showing
        // becomes false, a later update may pop up a new dialog.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (dialog != null) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    dialog = null;
                    optionPane = null;
                    progressBars = null;
                    showing = false;
                }
            }

        });
    }

    /**
     * @see MProgressMonitor
     */
    public boolean isCanceled() {
        // If dialog canceled, return true
        if (canceled) {
            return true;
        }

        // Before the dialog is built, no option can have been chosen. The field is read once, as a
        // close on the event thread nulls it.
        JOptionPane optionPane = this.optionPane;
        if (optionPane == null) {
            return false;
        }

        Object value = optionPane.getValue();

        // The pane's value equals the Cancel option when the button is pressed or the window is
        // closed. Any other value counts as not cancelled.
        if ((value != null) && (options.length == 1)) {
            if (value.equals(options[0])) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }

    }

    /**
     * Sets the milliseconds to decide to start dialog.
     * @param millis The milliseconds which are elapsed to decide to start
     * dialog.
     */
    public void setMillisToDecideToPopup(int millis) {
        millisToDecideToPopup = millis;
    }

    /**
     * Gets the milliseconds the progress must last until decided to popup.
     * @return The milliseconds.
     */
    public int getMillisToDecideToPopup() {
        return millisToDecideToPopup;
    }

    /**
     * Sets the expected total duration in milliseconds from which on the
     * dialog pops up.
     * @param millisToPopup The milliseconds.
     */
    public void setMillisToPopup(int millisToPopup) {
        this.millisToPopup = millisToPopup;
    }

    /**
     * Gets the milliseconds to start the dialog.
     * @return The milliseconds.
     */
    public int getMillisToPopup() {
        return millisToPopup;
    }

    /**
     * This class's method initializes progress monitor's parameters.
     *
     * @see MProgressMonitor
     */
    public void initProgressMonitor(String message, int minimum, int maximum) {
        startLevel(message, minimum, maximum, 0);
    }

    private void startLevel(String message, int minimum, int maximum, int i) {
        // Arrays are allocated on the first init of any level, so initProgressMonitor must run
        // before setProgressValue, setMaximum or show.
        if (values == null) {
            values = new int[levels];
            minimums = new int[levels];
            maximums = new int[levels];
            lastReported = new int[levels];
            steps = new int[levels];
            labels = new JLabel[levels];
            messages = new String[levels];
        }

        values[i] = 0;
        minimums[i] = minimum;
        maximums[i] = maximum;
        // The step is one percent of the range, at least 1: 0..250 gives 2, and 0..50 gives 1.
        steps[i] = (maximum - minimum) / 100;

        if (steps[i] < 1) {
            steps[i] = 1;
        }

        messages[i] = message;

        // Only the top level restarts the timer and clears the cancel flag, so a cancel stays
        // until then.
        if (i == 0) {
            startTime = System.currentTimeMillis();
            canceled = false;
        }

    }

    /**
     * This class's method sets progress monitor's value.
     *
     * @see MProgressMonitor
     */
    public boolean setProgressValue(int value) {
        return updateValue(value, 0);
    }

    private boolean updateValue(int value, int i) {
        values[i] = value;

        // Reaching the top maximum closes the dialog; sub-levels never close it.
        if ((i == 0) && (value >= maximums[0])) {
            close();
        } else if (((value < lastReported[i]) || (value >=
                (lastReported[i] + steps[i])))) {
            // Reports only when the value moves back or advances a full step past the last report,
            // which caps label and bar updates at about 100 per range.
            lastReported[i] = value;

            if (showing) {
                updateLabel(i);
                // show creates progressBars at once but fills it later on the event thread, so a
                // slot can still be null; a close there nulls the field, which is read once.
                JProgressBar[] progressBars = this.progressBars;
                JProgressBar bar = progressBars != null ? progressBars[i] : null;
                if (bar != null) {
                    bar.setValue(value);
                }
            } else {
                long timeElapsed = (int) (System.currentTimeMillis() - startTime);

                // Projects the total time from the rate so far. With 600 ms for 25 of 0..100 the
                // projection is 2400 ms, which pops up with the default 2000. With no progress
                // past the minimum it pops up at once.
                if (timeElapsed >= millisToDecideToPopup) {
                    int progressMaximum = maximums[i] - minimums[i];

                    if (value > minimums[i]) {
                        int expectedMaxTime = (int)
                                (((timeElapsed * progressMaximum) /
                                (value - minimums[i])));

                        if (expectedMaxTime >= millisToPopup) {
                            show();
                        }
                    } else {
                        show();
                    }
                }
            }
        }

        // Checked on every call, including skipped ones, so a cancel is seen on the next update.
        // false tells the caller to stop.
        if (isCanceled()) {
            canceled = true;

            return false;
        } else {
            return true;
        }

    }

    /**
     * Gets the maximum value.
     * @return The maximum value.
     */
    public int getMaximum() {
        return this.maximums[0];
    }

    /**
     * Sets a new maximum value in the ProgressMonitor object. 
     * @param maximum The maximum value to be set.
     */
    public void setMaximum(int maximum) {
        updateMaximum(maximum, 0);
    }

    private void updateMaximum(int maximum, int i) {
        if (maximums[i] != maximum) {
            maximums[i] = maximum;
            updateLabel(i);
            // Reads the field once, so a close on the event thread that nulls it cannot land
            // between the check and the use.
            JProgressBar[] progressBars = this.progressBars;
            if (progressBars != null && progressBars[i] != null) {
                progressBars[i].setMaximum(maximum);
                // Closes only once bars exist; before the dialog is built, lowering the maximum
                // below the value does not close.
                if (i == 0 && values[i] >= maximum) {
                    close();
                }
            }
        }
    }

    /**
     * This class's method shows up this dialog using
     * SwingUtilities.invokeLater().
     *
     * @see javax.swing.SwingUtilities
     */
    public void show() {
        // Slot 0 holds the message, followed by one label and bar per level; the last slot stays
        // unset.
        final Object[] components = new Object[1 + 2 * levels + 1];

        components[0] = message;
        progressBars = new JProgressBar[levels];
        // Set before the event thread builds the bars, so updates arriving meanwhile go through
        // the null check on each bar.
        showing = true;

        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    for (int i = 0; i < levels; i++) {
                        progressBars[i] = new JProgressBar();
                        progressBars[i].setMinimum(minimums[i]);
                        progressBars[i].setMaximum(maximums[i]);
                        progressBars[i].setValue(values[i]);
                        labels[i] = new JLabel();
                        updateLabel(i);

                        // Puts the deepest level first under the message and level 0 last.
                        components[1 + 2 * (levels - 1 - i)] = labels[i];
                        components[2 + 2 * (levels - 1 - i)] = progressBars[i];
                    }

                    optionPane = new ProgressOptionPane(components);

                    dialog = optionPane.createDialog(parentComponent,
                            "Progress...");
                    dialog.show();
                }

            });
    }

    // Replaces %k with the current value and %M with the maximum.
    private void updateLabel(int level) {
        JLabel[] labels = this.labels;
        if (labels != null && labels[level] != null) {
            String message = messages[level];
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < message.length(); i++) {
                char c = message.charAt(i);

                // Any other character after % is copied along with the %, and a trailing % stays.
                // For example, "Step %k of %M" with 3 and 10 gives "Step 3 of 10".
                if (c == '%' && i < (message.length() - 1)) {
                    char next = message.charAt(i + 1);

                    if (next == 'k') {
                        sb.append(values[level]);
                        i++;
                    } else if (next == 'M') {
                        sb.append(maximums[level]);
                        i++;
                    } else {
                        sb.append('%');
                        sb.append(next);
                        i++;
                    }
                } else {
                    sb.append(c);
                }
            }
            labels[level].setText(sb.toString());
        }
    }

    /**
     * Returns whether the progress dialog is currently visible.
     *
     * @see MProgressMonitor
     */
    public boolean isDialogVisible() {
        return dialog != null && dialog.isVisible();
    }

    private class ProgressOptionPane extends JOptionPane {

        ProgressOptionPane(Object message) {
            super(message, JOptionPane.INFORMATION_MESSAGE,
                    JOptionPane.DEFAULT_OPTION, null,
                    MDialogProgressMonitor.this.options, null);
        }

        @Override
        public int getMaxCharactersPerLineCount() {
            // Long string messages wrap at 60 characters.
            return 60;
        }

        /**
         * This class's method works basically as
         * JOptionPane.showOptionDialog(), but it makes possible to change
         * the modal property.
         * Creates and returns a new
         * JDialog wrapping <code>this</code> centered on the
         * <code>parentComponent</code> in the <code>parentComponent</code>'s
         * frame.
         * @see JOptionPane
         */
        @Override
        public JDialog createDialog(Component parentComponent, String title) {
            Frame frame = JOptionPane.getFrameForComponent(parentComponent);
            // Built non-modal, then set from the modal flag, which must be chosen before show to
            // apply.
            final JDialog dialog = new JDialog(frame, title, false);

            dialog.setModal(modal);

            Container contentPane = dialog.getContentPane();

            contentPane.setLayout(new BorderLayout());

            contentPane.add(this, BorderLayout.CENTER);
            dialog.pack();
            dialog.setLocationRelativeTo(parentComponent);
            dialog.addWindowListener(new WindowAdapter() {
                    boolean activated = false;

                    @Override
                    public void windowClosing(WindowEvent we) {
                        // Closing the window selects Cancel, so isCanceled reports it like the
                        // button.
                        setValue(MDialogProgressMonitor.this.options[0]);
                    }

                    @Override
                    public void windowActivated(WindowEvent we) {
                        // Once windowActivated has been processed, we
                        // no longer need to track activation events.
                        if (!activated) {
                            selectInitialValue();
                            activated = true;
                        }
                    }

                });

            addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent event) {
                        // Close the dialog once a value has been set on this pane.
                        Object src = event.getSource();
                        String pname = event.getPropertyName();

                        // Hides the dialog once any value is set, so Cancel closes it. The monitor
                        // still refers to it until close runs.
                        if (dialog.isVisible() &&
                                (src == ProgressOptionPane.this) &&
                                (pname.equals(VALUE_PROPERTY) ||
                                pname.equals(INPUT_VALUE_PROPERTY))) {
                            dialog.setVisible(false);
                            dialog.dispose();
                        }

                    }

                });
            return dialog;
        }

    }

    /**
     * Class Child is the implementation of the internal level of a
     * MProgressMonitor.
     */
    public class Child implements MProgressMonitor {

        private int level;
        private Child child;

        /**
         * Builds the chain down to level levels-1; the deepest child has no child.
         */
        private Child(int i) {
            level = i;

            if ((levels - 1) > i) {
                child = new Child(i + 1);
            }

        }

        public MProgressMonitor getChild() {
            return child;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Creates a new child monitor on the same level.
         * @see MProgressMonitor
         */
        public MProgressMonitor newInstance() {
            // The new child writes the same level slots as this one, so both share value, maximum
            // and message.
            return new Child(level);
        }

        /**
         * This class's method initializes progress monitor's parameters.
         * @see MProgressMonitor
         */
        public void initProgressMonitor(String message, int minimum,
                int maximum) {
            startLevel(message, minimum, maximum, level);
        }

        /**
         * This class's method sets progress monitor's value.
         * @see MProgressMonitor
         */
        public boolean setProgressValue(int value) {
            return updateValue(value, level);
        }

        /**
         * Gets the maximum value.
         * @return The maximum value.
         */
        public int getMaximum() {
            return maximums[level];
        }

        /**
         * Sets a new maximum value in the ProgressMonitor object.
         * @param maximum The maximum value to be set.
         */
        public void setMaximum(int maximum) {
            updateMaximum(maximum, level);
        }

        /**
         * @see MProgressMonitor
         */
        public boolean isCanceled() {
            return MDialogProgressMonitor.this.isCanceled();
        }

        public boolean isDialogVisible() {
            return MDialogProgressMonitor.this.isDialogVisible();
        }

    }

}
