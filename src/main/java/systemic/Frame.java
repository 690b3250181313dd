package systemic;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

    public static String TYPE_GUI_RESTORE_CRASHED_SESSION = "#restore_crashed_session";

    final Controller controller;
    final Terminal terminal;

    public Frame() throws IOException {
        controller = new Controller();
        terminal = new Terminal(controller);
        controller.addListener(terminal);
        controller.addListener(this);
    }

    @Override
    public void notification(Notification n) {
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
                System.exit(0);
            }
        });
        window.setVisible(true);
        terminal.defaultFocus();
    }

    public static void main(String[] args) {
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
