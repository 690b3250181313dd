package icons;

import javax.swing.ImageIcon;

/**
 * Icons shared by the user interface.
 */
public class Icons {

    public static ImageIcon action = new ImageIcon(Icons.class.getResource("/icons/action.png"));
}
