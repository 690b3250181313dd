package editing;

import javax.swing.JTextPane;

/**
 * The console's input box.
 */
@SuppressWarnings("serial")
public class SolTextPane extends JTextPane {
}
