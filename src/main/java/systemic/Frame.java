/*
 * Starts R through a Controller, registers a Terminal and itself as listeners, and shows the
 * Terminal in a window. A session file found at start is renamed aside, and a restore link is
 * written to the console; the restore notification then loads the renamed file. Closing the window
 * stops R and deletes the session file, so only a run that ends some other way leaves one behind.
 */
package systemic;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import uicomponents.Terminal;
import utils.Notification;
import utils.NotificationListener;

/**
 * The program: R, the console panel joined to it, and the main window that shows the panel.
 */
public class Frame implements NotificationListener {

    /**
     * Notification type on which this listener loads the crashed session.
     */
    public static String TYPE_GUI_RESTORE_CRASHED_SESSION = "#restore_crashed_session";

    final Controller controller;
    final Terminal terminal;

    public Frame() throws IOException {
        controller = new Controller();
        terminal = new Terminal(controller);
        // Both listeners are added before the startup message below is sent, so the Terminal
        // receives it.
        controller.addListener(terminal);
        controller.addListener(this);
        // a session file left from the last run means it ended without a normal exit
        if (Controller.sessionFile().renameTo(crashedSession())) {
            controller.notification(Notification.notification(Controller.TYPE_OUTPUT, null, "The last run ended without a normal exit; click to bring it back: >>>RESTORE.CRASH"));
        }
    }

    /**
     * Where the session of a run that ended without a normal exit is moved at start.
     */
    static File crashedSession() {
        return new File(System.getProperty("user.home"), ".rconsole.crashed");
    }

    @Override
    public void notification(Notification n) {
        if (n.is(TYPE_GUI_RESTORE_CRASHED_SESSION)) {
            try {
                // Errors are written with the !! prefix, which the console shows in red.
                controller.loadSession(crashedSession().getPath());
            } catch (IOException ex) {
                terminal.write("!!Could not restore the session: " + ex.getMessage() + "\n");
            }
        }
    }

    private void show() {
        JFrame window = new JFrame("R console");
        window.add(terminal);
        window.setSize(800, 600);
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                controller.stop();
                // A missing session file means a normal exit; one found at the next start counts
                // as a crash.
                Controller.sessionFile().delete();
                System.exit(0);
            }
        });
        window.setVisible(true);
        terminal.defaultFocus();
    }

    public static void main(String[] args) {
        // Built on the event thread, since the Terminal is a Swing component.
        SwingUtilities.invokeLater(() -> {
            try {
                new Frame().show();
            } catch (IOException ex) {
                Logger.getLogger(Frame.class.getName()).log(Level.SEVERE, "R could not be started", ex);
                System.exit(1);
            }
        });
    }
}
