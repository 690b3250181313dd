package systemic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import utils.Notification;

/**
 * R, running as a child process. What it prints comes back to the Controller, line by line, as
 * notifications.
 */
public class RConnection {

    /**
     * Starts a line that the R helpers write to raise a notification: the type, a tab and the
     * name, whose newlines travel as \u0002.
     */
    private static final String NOTIFY = "\u0001";

    private final Process process;
    private final PrintWriter in;
    private final List<String> next = new ArrayList<>();

    public RConnection(Controller controller) throws IOException {
        process = new ProcessBuilder("R", "--vanilla", "--no-echo").start();
        in = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        read(process.getInputStream(), "", controller);
        read(process.getErrorStream(), "!!", controller);
        try (InputStream helpers = RConnection.class.getResourceAsStream("gui.R")) {
            rawExec(new String(helpers.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void read(final InputStream stream, final String prefix, final Controller controller) {
        Thread reader = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.startsWith(NOTIFY)) {
                        String[] t = line.substring(1).split("\t", 2);
                        controller.notification(Notification.notification(t[0], t[1].replace('\u0002', '\n'), null));
                    } else {
                        controller.notification(Notification.notification(Controller.TYPE_OUTPUT, null, prefix + line));
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(RConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends the commands queued by doNext, then cmd.
     */
    public synchronized void exec(String cmd) {
        for (String c : next) {
            rawExec(c);
        }
        next.clear();
        rawExec(cmd);
    }

    /**
     * Sends cmd to R as it is.
     */
    public synchronized void rawExec(String cmd) {
        in.println(cmd);
    }

    /**
     * Queues cmd to be sent before the next exec.
     */
    public synchronized void doNext(String cmd) {
        next.add(cmd);
    }

    public void stop() {
        in.close();
        process.destroy();
    }
}
