package utils;

import java.awt.Color;

import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class UIUtils {

    public static Color commentColor = new Color(63, 95, 191);

    /**
     * Gives a text component a right-click menu with cut, copy, paste and select all.
     */
    public static void addTextPopupMenu(final JTextComponent c) {
        JPopupMenu menu = new JPopupMenu();
        menu.add("Cut").addActionListener(e -> c.cut());
        menu.add("Copy").addActionListener(e -> c.copy());
        menu.add("Paste").addActionListener(e -> c.paste());
        menu.add("Select all").addActionListener(e -> c.selectAll());
        c.setComponentPopupMenu(menu);
    }
}
