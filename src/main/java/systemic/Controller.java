package systemic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import uicomponents.Terminal;
import utils.FileUtils;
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
    /**
     * The commands sent to R.
     */
    private final List<String> history = new ArrayList<>();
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

    /**
     * Sends cmd to R, after saving the session with it.
     */
    public void exec(String cmd) {
        history.add(cmd);
        saveSession(sessionFile().getPath());
        r.exec(cmd);
    }

    /**
     * The file that keeps the session while the program runs.
     */
    static File sessionFile() {
        return new File(System.getProperty("user.home"), ".rconsole.session");
    }

    /**
     * Writes "--[[" and the history block to file, then has the listeners add their part of the
     * session: the Terminal appends its output block and "--]]".
     */
    public void saveSession(String file) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write("--[[\n@History\n");
            for (String cmd : history) {
                bw.write(cmd + "\n");
            }
            bw.write("@End\n");
        } catch (IOException ex) {
            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        notification(Notification.notification(TYPE_SAVE_SESSION, file, null));
    }

    /**
     * Clears the console, then loads the history and the output of the session saved in file.
     */
    public void loadSession(String file) throws IOException {
        String session = FileUtils.readFileToBuffer(file).toString();
        int historyStart = session.indexOf("@History\n") + "@History\n".length();
        int outputStart = session.indexOf("@Output\n") + "@Output\n".length();
        notification(Notification.notification(TYPE_CLEAR_SESSION, null, null));
        notification(Notification.notification(Terminal.TYPE_LOAD_HISTORY, part(session.substring(historyStart, session.indexOf("@End\n", historyStart))), null));
        notification(Notification.notification(Terminal.TYPE_LOAD_OUTPUT, part(session.substring(outputStart, session.lastIndexOf("\n@End\n"))), null));
    }

    /**
     * A temporary file that holds text.
     */
    private static String part(String text) throws IOException {
        File file = File.createTempFile("session", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), text);
        return file.getPath();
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
