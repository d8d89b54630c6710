/*
 * Drives a two-level MDialogProgressMonitor owned by a frame and inspects the Swing dialog it
 * shows. The monitor queues its dialog work onto the event thread, so each check first calls
 * flush, whose invokeAndWait returns only after everything queued before it has run.
 * progressDialog and find locate the visible dialog titled "Progress..." and collect its
 * components by type. The tests cover popup timing, labels built from %k and %M, cancelling by
 * button or window close, an update racing a close, and closing when the top level reaches its
 * maximum.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class MDialogProgressMonitorTest {

    private final JFrame frame = new JFrame("Owner");

    @After
    public void disposeFrame() throws Exception {
        // Disposed on the event thread after each test, so no leftover dialog is found by the next
        // test's progressDialog.
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /** Runs what the monitor queued on the event thread. */
    private static void flush() throws Exception {
        // The event queue is first in, first out, so this empty task runs only after earlier
        // queued work.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static JDialog progressDialog() {
        // Window.getWindows lists every window of the application; the first visible JDialog with
        // the progress title is returned.
        for (Window w : Window.getWindows()) {
            if (w.isVisible() && w instanceof JDialog
                    && ((JDialog) w).getTitle().equals("Progress...")) {
                return (JDialog) w;
            }
        }
        throw new AssertionError("no progress dialog");
    }

    /**
     * Depth-first search that also descends into nested containers, so labels and buttons inside
     * panels are found.
     */
    private static void collect(Container c, Class<?> type, List<Component> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    private static List<Component> find(Class<?> type) {
        List<Component> found = new ArrayList<Component>();
        collect(progressDialog(), type, found);
        return found;
    }

    /** A two level monitor that pops up at once, its child half way. */
    private MDialogProgressMonitor poppedUp() throws Exception {
        // Two levels: the top monitor and one child.
        MDialogProgressMonitor monitor = new MDialogProgressMonitor(frame, "Working", 2);
        // Both delays are zero, so the first progress update pops the dialog up.
        monitor.setMillisToDecideToPopup(0);
        monitor.setMillisToPopup(0);
        monitor.initProgressMonitor("Top %k of %M", 0, 10);
        MProgressMonitor child = monitor.getChild();
        // The trailing % has no key letter and stays literal, giving "Step 50 of 100 %".
        child.initProgressMonitor("Step %k of %M %", 0, 100);
        // true means the work is not canceled.
        assertTrue(child.setProgressValue(50));
        flush();
        assertTrue(monitor.isDialogVisible());
        return monitor;
    }

    @Test
    public void popsUpWithLabelsAndCancels() throws Exception {
        MDialogProgressMonitor monitor = poppedUp();
        assertTrue(monitor.setProgressValue(3));
        flush();
        List<String> texts = new ArrayList<String>();
        for (Component label : find(JLabel.class)) {
            texts.add(((JLabel) label).getText());
        }
        assertTrue(texts.toString(), texts.contains("Step 50 of 100 %"));
        assertTrue(texts.toString(), texts.contains("Top 3 of 10"));

        // The first button in the dialog is taken as the cancel button.
        final AbstractButton cancel = (AbstractButton) find(AbstractButton.class).get(0);
        assertEquals("Cancel", cancel.getText());
        // The click runs on the event thread, as Swing components need.
        SwingUtilities.invokeAndWait(cancel::doClick);
        // Cancelling at the top also makes the child's update return false.
        assertFalse(monitor.getChild().setProgressValue(60));
        assertTrue(monitor.isCanceled());
        assertFalse(monitor.isDialogVisible());
    }

    @Test
    public void anUpdateSurvivesACloseRunningMeanwhile() throws Exception {
        final MDialogProgressMonitor monitor = poppedUp();
        for (Component label : find(JLabel.class)) {
            // The close queued on the event thread runs while the worker sets the label text.
            label.addPropertyChangeListener("text", e -> {
                if (!SwingUtilities.isEventDispatchThread()) {
                    monitor.close();
                    try {
                        flush();
                    } catch (Exception ex) {
                        throw new AssertionError(ex);
                    }
                }
            });
        }
        assertTrue(monitor.setProgressValue(3));
        assertFalse(monitor.isDialogVisible());
    }

    @Test
    public void closingTheWindowCancels() throws Exception {
        MDialogProgressMonitor monitor = poppedUp();
        final JDialog dialog = progressDialog();
        // A WINDOW_CLOSING event stands for the user closing the dialog.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(
                new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        // The next update is refused, and the child level reports canceled too.
        assertFalse(monitor.setProgressValue(4));
        assertTrue(monitor.getChild().isCanceled());
    }

    @Test
    public void popsUpOnlyForLongWorkAndClosesAtTheTopMaximum() throws Exception {
        MDialogProgressMonitor monitor = new MDialogProgressMonitor(frame, "Working", 2);
        monitor.setMillisToDecideToPopup(0);
        // A 60 second popup delay keeps the dialog hidden during the first updates.
        monitor.setMillisToPopup(60000);
        // newInstance copies both delay settings and starts uncanceled.
        MDialogProgressMonitor copy = (MDialogProgressMonitor) monitor.newInstance();
        assertEquals(0, copy.getMillisToDecideToPopup());
        assertEquals(60000, copy.getMillisToPopup());
        assertFalse(copy.isCanceled());

        copy.initProgressMonitor("Top", 0, 10);
        copy.getChild().initProgressMonitor("Step", 0, 10);
        assertTrue(copy.getChild().setProgressValue(5));
        flush();
        assertFalse(copy.isDialogVisible());

        // Lowering the delay to zero lets the next update pop the dialog up.
        copy.setMillisToPopup(0);
        assertTrue(copy.setProgressValue(5));
        flush();
        assertTrue(copy.isDialogVisible());
        // Reaching the top maximum of 10 closes the dialog without cancelling.
        copy.setProgressValue(10);
        flush();
        assertFalse(copy.isDialogVisible());
        assertFalse(copy.isCanceled());
    }
}
