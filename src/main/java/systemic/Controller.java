package systemic;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import utils.Notification;
import utils.NotificationListener;

/**
 * The hub between the console and R: commands go to R, and what R sends back goes to the
 * listeners.
 */
public class Controller {

    /**
     * Notification types.
     */
    public static String TYPE_OUTPUT = "output";
    public static String TYPE_GUIHINT = "guihint";
    public static String TYPE_SAVE_SESSION = "#save_session";
    public static String TYPE_CLEAR_SESSION = "#clear_session";
    /**
     * R's answer to getKernels: the number of the question, then the names, tab separated.
     */
    private static String TYPE_KERNELS = "kernels";

    /**
     * How long getKernels waits for R's answer.
     */
    private static long KERNELS_WAIT = 2000;

    private final RConnection r;
    private final List<NotificationListener> listeners = new CopyOnWriteArrayList<>();
    private String kernel = "";
    private int question;
    private String[] kernels;

    public Controller() throws IOException {
        r = new RConnection(this);
    }

    public RConnection getInstance() {
        return r;
    }

    public void addListener(NotificationListener listener) {
        listeners.add(listener);
    }

    /**
     * Hands n to every listener, on the Swing event thread.
     */
    public void notification(final Notification n) {
        if (n.is(TYPE_KERNELS)) {
            answerKernels(n.name.split("\t"));
            return;
        }
        for (final NotificationListener l : listeners) {
            if (SwingUtilities.isEventDispatchThread()) {
                l.notification(n);
            } else {
                SwingUtilities.invokeLater(() -> l.notification(n));
            }
        }
    }

    public void exec(String cmd) {
        r.exec(cmd);
    }

    /**
     * The names of the objects in R's global environment; none when R does not answer within
     * KERNELS_WAIT.
     */
    public synchronized String[] getKernels() {
        kernels = null;
        r.rawExec(String.format(".gui.notify('%s', paste(c(%d, ls(globalenv())), collapse = '\\t'))", TYPE_KERNELS, ++question));
        long end = System.currentTimeMillis() + KERNELS_WAIT;
        try {
            while (kernels == null && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return kernels == null ? new String[0] : kernels;
    }

    private synchronized void answerKernels(String[] answer) {
        // an answer to an earlier question came too late: it is not this one's
        if (Integer.parseInt(answer[0]) == question) {
            kernels = Arrays.copyOfRange(answer, 1, answer.length);
            notifyAll();
        }
    }

    public String getKernel() {
        return kernel;
    }

    public void setKernel(String kernel) {
        this.kernel = kernel;
    }

    public void stop() {
        r.stop();
    }
}
