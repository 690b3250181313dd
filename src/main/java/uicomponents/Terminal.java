/*
 * A Swing console panel for a command engine reached through a Controller: a styled transcript
 * pane on top, an input pane below it, and a one-line hint label under the input. Enter sends the
 * input through exec(), which echoes it with a "=> " prefix, passes it to the controller and
 * records it in a history list; Up and Down walk that list through a shared position index. Text
 * returned from the engine arrives as notifications and goes to write, which picks a style from
 * each chunk's leading marker, turns arrow markers into clickable links and trims old text once
 * the transcript grows too long. Tab and each key press send completion and signature queries to
 * the engine through rawExec. Hints shown by setHint come from local file completion or from
 * GUIHINT notifications.
 */
package uicomponents;

import editing.SolTextPane;

import icons.Icons;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import structs.Pair;

import systemic.Controller;
import systemic.Frame;
import systemic.Prefs;

import utils.AutoComplete;
import utils.FileUtils;
import utils.Notification;
import utils.NotificationListener;
import utils.UIUtils;
import utils.Utils;

/**
 * A panel containing a History and an Input box.
 *
 */
@SuppressWarnings("serial")
public class Terminal extends javax.swing.JPanel implements NotificationListener {

    /**
     * History of entered lines, oldest first. exec() appends every Enter line, including comments
     * and kernel switches, and duplicates are kept. A loaded history file replaces the whole list.
     */
    private List<String> cmdStack = new ArrayList<>();
    /**
     * Index into cmdStack of the entry currently shown by Up/Down, or -1 when not browsing. Every
     * exec resets it, so the next Up starts again from the newest entry.
     */
    private int pos = -1;
    private Controller controller;
    private Document document;
    /**
     * Full text of the current hint, kept so a click on the label can print a hint that was
     * shortened. It is null when the hint is cleared or blank.
     */
    private String lastHint;

    /**
     * Preference keys that decide whether such commands are echoed.
     */
    public static String ECHO_ELEMENTS = "Echo elements change";
    public static String ECHO_DATA = "Echo dataset loading";
    public static String ECHO_KERNEL = "Echo kernel creation";

    /**
     * Notification types handled in notification(). Most carry their payload in the notification's
     * name: a file path, input text or image path. TYPE_SCROLLUP uses no payload.
     */
    public static String TYPE_LOAD_OUTPUT = "#output";
    public static String TYPE_LOAD_HISTORY = "#history";
    public static String TYPE_SCROLLUP = "scrollup";
    public static String TYPE_INPUT = "#input";
    public static String TYPE_INSERT_INPUT = "#insert_input";
    public static String TYPE_PLOT = "#plot";

    /**
     * Color constants
     */
    public static SimpleAttributeSet text = new SimpleAttributeSet();
    public static SimpleAttributeSet command = new SimpleAttributeSet();
    public static SimpleAttributeSet error = new SimpleAttributeSet();
    public static SimpleAttributeSet comment = new SimpleAttributeSet();
    public static SimpleAttributeSet hint = new SimpleAttributeSet();
    public static SimpleAttributeSet old = new SimpleAttributeSet();
    public static SimpleAttributeSet link = new SimpleAttributeSet();

    static {
        // write chooses among these styles by each chunk's leading marker. "=>" and "~~" get the
        // bold command style, "!!" red error, "#" comment, "?" hint, and arrow links blue and
        // underlined. old is used only for a transcript reloaded from a file.
        StyleConstants.setForeground(text, Color.black);
        StyleConstants.setForeground(command, Color.black);
        StyleConstants.setBold(command, true);
        StyleConstants.setForeground(error, Color.red);
        StyleConstants.setForeground(comment, UIUtils.commentColor);
        StyleConstants.setBold(comment, true);
        StyleConstants.setForeground(hint, Color.green.darker().darker());
        StyleConstants.setForeground(old, Color.darkGray);
        StyleConstants.setForeground(link, Color.BLUE);
        StyleConstants.setUnderline(link, true);
    }

    /**
     * Regular expressions for gui completion
     */
    private static Pattern quotePattern;
    private static Pattern symbolPattern;
    private static Pattern funcPattern;
    /**
     * Name of the function whose signature was last requested. completeFunc skips a new request
     * while the caret stays inside the same call.
     */
    private String lastFunc;
    /**
     * Character cap for the output document. Once the document is longer than this, write removes
     * the first quarter (25000 characters) before appending.
     */
    private static int MAX_SCROLLBACK = 100000;

    private Terminal() {
    }

    /**
     * The components are built before initUI, because initUI attaches key bindings and listeners
     * to input and output and so needs them to exist. The names set afterwards give each part a
     * stable lookup name.
     */
    public Terminal(Controller ctrl) {
        this.controller = ctrl;
        initComponents();
        initUI();

        this.setName("terminal");
        input.setName("terminal.input");
        output.setName("terminal.output");
    }

    /**
     * Sets up the input and output panels with custom key bindings and methods
     * to execute commands found in the input.
     */
    private void initUI() {

        this.setSize(new java.awt.Dimension(400, 400));

        UIUtils.addTextPopupMenu(input);
        UIUtils.addTextPopupMenu(output);

        document = output.getDocument();
        output.setMinimumSize(new Dimension(0, 0));

        // ENTER: execute input
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "exec");
        // Bindings go into the input's focused InputMap, so they replace the text pane's own
        // handling of Enter, arrows, Tab and Escape while the input has focus.
        input.getActionMap().put("exec", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exec();
            }
        });

        // UP: walk up stack
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "moveUp");
        // Up steps toward older entries (-1), Down toward newer ones (+1).
        input.getActionMap().put("moveUp", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(-1);
            }
        });

        // DOWN: walk down stack
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "moveDown");
        input.getActionMap().put("moveDown", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                move(1);
            }
        });

        // SHIFT-ENTER: add newline
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK), "enter");
        input.getActionMap().put("enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The newline goes in at the selection start without removing any selected
                    // text. A bad offset is ignored.
                    input.getDocument().insertString(input.getSelectionStart(), "\n", null);
                } catch (BadLocationException ex) {
                }
            }
        });

        // TAB: autocomplete
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tab");
        input.getActionMap().put("tab", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Completion is queued to run on the event thread after this key event has been
                // processed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        complete();
                    }
                });
            }
        });

        // ESC: clear input
        input.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
        input.getActionMap().put("esc", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                input.setText("");
            }
        });

        // Don't use advanced editing functions
        input.getDocument().putProperty("IGNORE_NORMAL", Boolean.TRUE);
        output.getDocument().putProperty("FAST_DRAWING", Boolean.TRUE);

        // A plain click, with nothing selected, on a link word in the output activates that link.
        output.addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                try {
                    // A drag that selects text stays a selection and never opens a link.
                    if (Math.abs(output.getSelectionEnd() - output.getSelectionStart()) > 0) {
                        return;
                    }

                    int s = output.getSelectionStart();
                    String text = output.getText();
                    // Looks back from the caret for the nearest link arrow. A click with no arrow
                    // anywhere before it is never treated as a link.
                    int loc = text.substring(0, s).lastIndexOf("\u219d");
                    if (loc < 0) {
                        return;
                    }
                    String url = text.substring(loc + 1).trim();
                    // The character class amounts to non-whitespace, so the first match is the
                    // word directly after the arrow, up to the next space or line break.
                    Matcher mat = Pattern.compile("([\\d\\w\\S/]*)").matcher(url);
                    if (!mat.find()) {
                        return;
                    }

                    // Match offsets are relative to url, which starts one past the arrow, so
                    // adding loc + 1 accepts clicks from the start through the end of the word.
                    // With the arrow at 10 and a five-character match, positions 11 to 16 count.
                    if (s >= mat.start() + loc + 1 && s <= mat.end() + loc + 1) {
                        // Web addresses open in the system browser. Any other link word is run as
                        // a command through exec and echoed like typed input. Focus then returns
                        // to the input so typing can continue.
                        if (mat.group().startsWith("http:") || mat.group().startsWith("https:")) {
                            Desktop.getDesktop().browse(new URI(mat.group()));
                        } else {
                            exec(mat.group());
                        }
                        input.requestFocusInWindow();
                    }
                } catch (Exception ex) {
                    // Failures from URI parsing, browsing or exec are logged and not shown in the
                    // transcript.
                    Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });
    }

    public SolTextPane setInput(String inp) {
        // split into command and hint?
        if (inp.contains("@@")) {
            // Text before the first "@@" becomes the input. The piece after it is written to the
            // output as a hint line, and its "?" marker is stripped by write, leaving the leading
            // space.
            String[] toks = inp.split("@@");
            inp = toks[0].trim();
            write("? " + toks[1]);
        }

        // "@kernel@" becomes the current kernel name. For example, "plot(@ins@)" yields "plot()"
        // with the caret at offset 5.
        inp = inp.replaceAll("@kernel@", controller.getKernel());

        // The index is taken after the kernel substitution. Removing the marker leaves every
        // earlier character in place, so the index is the caret offset in the final text.
        int pos = inp.indexOf("@ins@");
        input.setText(inp.replaceAll("@ins@", ""));
        if (pos >= 0) {
            // Setting start and end to the same offset places the caret there with nothing
            // selected.
            input.setSelectionStart(pos);
            input.setSelectionEnd(pos);
        }

        input.requestFocusInWindow();
        return input;
    }

    public void insertInputAtCursor(String insert) {
        // Leaves the caret before the inserted text.
        insertInputAtCursor(insert, false);
    }

    /**
     * Inserts a string at the current input cursor position.
     * @param insert
     */
    public void insertInputAtCursor(String insert, boolean move) {
        // With move, the caret lands after the insertion; without it, the caret stays before. For
        // example, inserting "XY" into "ab|cd" with move gives "abXY|cd", caret at 4.
        int pos = input.getCaretPosition();
        String text = input.getText();
        // setText rebuilds the whole text and resets the caret, which is why the caret is placed
        // again explicitly below.
        input.setText(text.substring(0, pos) + insert + text.substring(pos));
        if (move) {
            input.setCaretPosition(pos + insert.length());
        } else {
            input.setCaretPosition(pos);
        }
    }

    public SolTextPane setInput(String inp, String hint) {

        // Follows the same template rules as setInput(String), but has no "@@" split; the hint
        // goes to the label instead of the output.
        inp = inp.replaceAll("@kernel@", controller.getKernel());

        // find cursor position
        int pos = inp.indexOf("@ins@");
        // Every marker is removed, but only the first sets the caret.
        input.setText(inp.replaceAll("@ins@", ""));
        if (pos >= 0) {
            input.setSelectionStart(pos);
            input.setSelectionEnd(pos);
        }

        input.requestFocusInWindow();
        setHint(hint);
        return input;
    }

    public void completeFunc() {

        // Only the text before the caret (the selection end) is examined. funcPattern takes the
        // name before the innermost unclosed "(". For example, "plot(x, y" gives "plot", while
        // "plot(f(x), " gives no match and clears the hint.
        String text = input.getText().substring(0, input.getSelectionEnd());
        Matcher funcMatcher = funcPattern.matcher(text);
        if (funcMatcher.find()) {
            String func = funcMatcher.group(1).trim();
            // Typing arguments inside one call sends a single query, not one per key.
            if (func.equals(lastFunc)) {
                return;
            }
            // A "function(" definition, compared case-insensitively, is not looked up.
            if (func.toLowerCase().equals("function")) {
                return;
            }
            // Asks the engine for the printed args() of the function, minus its last printed line,
            // joined into one string and passed with the name to .gui.hint. try(silent=TRUE) keeps
            // errors for unknown names quiet.
            controller.getInstance().rawExec(String.format("try(.gui.hint(paste(head(capture.output(args(%s)), -1), collapse=''), '%s'), silent=TRUE)", func, func));
            lastFunc = func;
        } else {
            // When the caret is not inside a call, the hint and lastFunc are cleared, so
            // re-entering the same call queries again.
            setHint(null);
            lastFunc = null;
        }
    }

    public void complete() {
        // complete runs on the event thread, queued by TAB.
        String text = input.getText().substring(0, input.getSelectionEnd());
        final String insert;

        // check if a quote was entered - this would indicate a filename
        Matcher quoteMatcher = quotePattern.matcher(text);
        // quotePattern captures the text after the last quote, up to the caret. For example,
        // read.csv("da captures "da".
        if (quoteMatcher.find()) {
            String capt = quoteMatcher.group(1).trim();
            // Start of the captured text in the input, used to replace the "~" in place.
            int pos = quoteMatcher.start(1);
            // A leading "~" is replaced in the input with HOME. The caret follows edits made on the
            // event thread, so the later insertion still lands at it.
            if (capt.startsWith("~")) {
                try {
                    input.getDocument().remove(pos, 1);
                    input.getDocument().insertString(pos, System.getenv("HOME"), null);
                } catch (BadLocationException ex) {
                    Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
                }
                capt = System.getenv("HOME") + "/" + capt.substring(1);
            }
            Pair<String, String[]> completions = AutoComplete.completeFile(capt);
            // The first element is inserted at the caret and the second holds the candidate names.
            insert = completions.getFirst();
            // A single candidate shows no list. Because the list contains line breaks, setHint
            // shortens it and adds the icon, and a click on the label prints it in full.
            if (completions.getSecond().length > 1) {
                StringBuilder bf = new StringBuilder();
                String[] arr = completions.getSecond();
                // Candidates are tab separated, with a line break after indexes 2, 5, 8 and so on,
                // so each row holds three names.
                for (int i = 0; i < arr.length; i++) {
                    bf.append(arr[i]);
                    bf.append("\t");
                    if (i % 3 == 2) {
                        bf.append("\n");
                    }
                }
                bf.append("\n");
                setHint(bf.toString());
            }
            // A null insert means there is nothing to add. The candidate list, if any, has already
            // been shown.
            if (insert == null) {
                return;
            }
        } else {
            // symbolPattern can match an empty string at the end, so find() succeeds on every
            // text. It captures the trailing run of characters up to the last quote, space, $,
            // bracket, parenthesis or brace. For example, "x <- mean(dat" captures "dat", and text
            // ending in a space sends an empty name.
            Matcher symbolMatcher = symbolPattern.matcher(text);
            if (symbolMatcher.find()) {
                String capt = symbolMatcher.group(1).trim();
                // Dots are escaped for use in an engine-side regex. For example, "a.b" becomes
                // a\\.b in the command, which the engine's string syntax reads as a\.b.
                String regexCapt = capt.replace(".", "\\\\.");

                // The reply comes back later through the controller; this method does not wait for
                // it.
                controller.getInstance().rawExec("try(.gui.complete('" + capt + "', '" + regexCapt + "'))");
            }
            return;
        }
        if (insert != null) {
            // Insertion is queued on the event thread, after the hint is shown.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The insertion point is read when the queued task runs, not when Tab was
                        // pressed.
                        input.getDocument().insertString(input.getSelectionStart(), insert, null);
                    } catch (BadLocationException ex) {
                        Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
        }
    }

    public void defaultFocus() {
        input.requestFocusInWindow();
    }

    /**
     * Each notification type is matched once in this chain, and unknown types are ignored.
     */
    public void notification(Notification e) {
        if (e.is(Controller.TYPE_OUTPUT)) {
            // turn ">>>" markers into link arrows
            if (e.data.toString().contains(">>>")) {
                // ">>>" markers become arrows, so write styles them as links and the mouse
                // listener can open them.
                write(e.data.toString().replaceAll(">>>", "\u219d") + "\n");
            } else {
                write(e.data + "\n");
            }

        } else if (e.is(Controller.TYPE_SAVE_SESSION)) {
            try {
                // The session file is opened for appending. The transcript is wrapped in "@Output"
                // and "@End" lines, followed by a "--]]" line. On failure, the "!!!!" message
                // shows in error style, since write strips the first two characters.
                BufferedWriter bw = new BufferedWriter(new FileWriter(e.name, true));
                bw.write("@Output\n");
                bw.write(output.getText());
                bw.write("\n@End\n");
                bw.write("--]]\n");
                bw.close();
            } catch (IOException ex) {
                write("!!!! Could not save to " + e.name);
            }
        } else if (e.is(Controller.TYPE_CLEAR_SESSION)) {
            // Only the transcript is emptied; the command history is kept.
            output.setText("");
        } else if (e.is(TYPE_LOAD_OUTPUT)) {
            // The loaded transcript replaces the current one and is drawn in the old style.
            output.setText("");
            try {
                output.getDocument().insertString(0, FileUtils.readFileToBuffer(e.name).toString(), old);
            } catch (BadLocationException ex) {
            }
        } else if (e.is(TYPE_LOAD_HISTORY)) {
            cmdStack = FileUtils.readFile(e.name);
        } else if (e.is(Controller.TYPE_GUIHINT)) {
            setHint(e.name);
        } else if (e.is(TYPE_SCROLLUP)) {
            // The task is queued on the event thread behind any writes already queued, then moves
            // the caret and the view to the top.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    output.setSelectionStart(0);
                    output.setSelectionEnd(0);
                    scrollpane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                }
            });

        } else if (e.is(TYPE_INPUT)) {
            setInput(e.name);
        } else if (e.is(TYPE_INSERT_INPUT)) {
            // The text goes in at the caret, and the caret moves past it.
            insertInputAtCursor(e.name, true);
        } else if (e.is(TYPE_PLOT)) {
            try {
                // The image sits on a line of its own. Read failures are ignored.
                write("\n");
                output.insertIcon(new ImageIcon(ImageIO.read(new File(e.name))));
                write("\n");
            } catch (IOException ex) {

            }
        }
    }

    public void clear() {
        output.setText("");
        setHint(null);
    }

    public void write(final String out) {

        // Called from another thread, the method re-posts itself to the event thread and returns.
        // Chunks from one thread are therefore appended in the order they were posted.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    write(out);
                }
            });
            return;
        }

        // The check runs before the insertion. For example, at 100001 characters the first 25000
        // are dropped.
        if (output.getDocument().getLength() > MAX_SCROLLBACK) {
            try {
                // remove 1/4 of maximum
                output.getDocument().remove(0, (int) (0.25 * MAX_SCROLLBACK));
            } catch (BadLocationException ex) {
                Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        String chunk = out;

        // chop overly long chunks
        if (chunk.length() > 10000) {
            // For example, a 15000-character chunk keeps its first 10000 characters followed by
            // the chopped note.
            chunk = chunk.substring(0, 10000) + "\n(output chopped)\n";
        }

        try {
            // The order of checks matters: "=>" and "!!" chunks are styled whole, even if they
            // contain an arrow. For example, a link chunk "see ↝tbl1 now" prints "see " as text,
            // "↝tbl1" as a link, and " now" as text.
            if (chunk.startsWith("=>")) {
                output.getDocument().insertString(output.getDocument().getLength(), chunk, command);
            } else if (chunk.startsWith("!!")) {
                output.getDocument().insertString(output.getDocument().getLength(), chunk.substring(2), error);
            } // viewable table link
            else if (chunk.contains("\u219d")) {
                // process before and after link
                write(chunk.substring(0, chunk.indexOf("\u219d")));
                chunk = chunk.substring(chunk.indexOf("\u219d"));
                int spaceIdx;
                if ((spaceIdx = chunk.indexOf(" ")) == -1) {
                    output.getDocument().insertString(output.getDocument().getLength(), chunk, link);
                } else {
                    output.getDocument().insertString(output.getDocument().getLength(), chunk.substring(0, spaceIdx), link);
                    // The rest, starting with the space, is written recursively, so any further
                    // arrows in it also become links.
                    write(chunk.substring(spaceIdx));
                }
            } else if (chunk.startsWith("#")) {
                output.getDocument().insertString(output.getDocument().getLength(), chunk, comment);
            } else if (chunk.startsWith("?")) {
                output.getDocument().insertString(output.getDocument().getLength(), chunk.substring(1), hint);
            } else if (chunk.startsWith("~~")) {
                // "~~" is stripped, so the line shows in command style without the "=> " echo
                // prefix.
                output.getDocument().insertString(output.getDocument().getLength(), chunk.substring(2), command);
            } else {
                output.getDocument().insertString(output.getDocument().getLength(), chunk, text);
            }

            // The caret is placed at the last character, which keeps the pane on the newest text.
            output.setSelectionStart(output.getText().length() - 1);
        } catch (BadLocationException ex) {
            Logger.getLogger(Terminal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void exec(String cmd, boolean silent) {
        // Runs without adding to history.
        exec(cmd, silent, false);
    }

    public void exec(String cmd, boolean silent, boolean addToHistory) {

        // restore a crashed session
        if (cmd.equals("RESTORE.CRASH")) {
            // This exact command is intercepted before anything else: it is neither echoed nor
            // recorded, and it never reaches the engine.
            System.out.println("RESTORING FROM CRASH...");
            controller.notification(Notification.notification(Frame.TYPE_GUI_RESTORE_CRASHED_SESSION, null, null));
            return ;
        }
        
        // Any history browsing ends, so the next Up starts from the newest entry.
        pos = -1;

        // don't send comment lines
        if (cmd.trim().startsWith("#")) {
            if (!silent) {
                this.write(cmd + "\n");
            }
            return;
        }
        if (!silent) {
            this.write("=> " + cmd + "\n");
        }
        // Only callers that ask are recorded; the Enter handler records its own line in exec().
        if (addToHistory) {
            cmdStack.add(cmd);
        }

        controller.exec(cmd);
    }

    public void exec(String cmd, String echo, boolean def) {
        // echo is a preference key such as ECHO_DATA. The command always runs; it is echoed only
        // when that preference is on, defaulting to def.
        exec(cmd, !Prefs.getValue(echo, def));
    }

    public void exec(String cmd) {
        exec(cmd, false);
    }

    public void exec(String... cmd) {
        // Runs in order. Each command is echoed and none is added to history.
        for (String c : cmd) {
            exec(c);
        }
    }

    private void exec() {

        pos = -1;
        String execLine = input.getText();
        // The line is recorded before it is classified, so history holds comments, kernel switches
        // and shell lines too.
        cmdStack.add(input.getText());

        // don't execute comment lines
        if (execLine.trim().startsWith("#")) {
            write(execLine + "\n");
        } // change kernel with a simple `
        else if (execLine.trim().startsWith("`")) {
            // For example, "`python" asks for kernel "python". It switches only if Utils.find
            // locates the name among controller.getKernels(); otherwise nothing happens and
            // nothing is echoed.
            String k = execLine.substring(1).trim();
            if (Utils.find(controller.getKernels(), k)) {
                controller.setKernel(k);
            }
        } // system command (just exec directly)
        else if (execLine.trim().startsWith("!")) {
            write("=> " + execLine.trim() + "\n");
            // The shell text is wrapped in system('...') with single quotes escaped by a
            // backslash. For example, "!ls 'a b'" sends system('ls \'a b\'').
            controller.exec("system('" + execLine.substring(1).trim().replaceAll("'", "\\\\'") + "')");
        } // normal R command
        else {
            // Each line of multi-line input gets its own prefix. For example, "a\nb" echoes "=>
            // a\n=> b\n".
            write("=> " + execLine.replaceAll("\n", "\n=> ") + "\n");
            controller.exec(execLine);
        }
        // The input is left fully selected, so new typing replaces it.
        input.selectAll();
        setHint(null);
    }

    /**
     * Moves <code>by</code> stack elements up(-) / down(+). Sets the input to the
     * respective element.
     *
     * @param by
     */
    private void move(int by) {
        // Browsing starts one past the newest entry.
        if (pos == -1) {
            pos = cmdStack.size();
        }
        pos += by;
        // At either end the position is kept and the input left unchanged. With 3 entries, the
        // first UP shows index 2, and DOWN past 2 does nothing, also before browsing starts.
        if (pos < 0) {
            pos = 0;
            return;
        }
        if (pos > cmdStack.size() - 1) {
            pos -= by;
            return;
        }
        input.setText(cmdStack.get(pos));
    }

    public String getOutput() {
        return output.getText();
    }

    public List<String> getHistory() {
        // Returns the list itself, not a copy, so changes by a caller affect Up/Down and the
        // recorded history.
        return cmdStack;
    }

    public void setHint(String hint) {
        if (hint == null) {
            hintLabel.setText("");
            hintLabel.setIcon(null);
            lastHint = null;
            return;
        }
        // Hints over 100 characters or spanning lines are cut to 100 and given the action icon.
        // Clicking the label writes the full text of a cut hint to the output.
        if (hint.contains("\n") || hint.contains("<br>") || hint.length() > 100) {
            // For example, a 150-character hint shows its first 100 characters plus "...". A short
            // hint with a line break shows in full, followed by "...".
            hintLabel.setText(hint.substring(0, Math.min(100, hint.length())) + "...");
            hintLabel.setIcon(Icons.action);
        } else {
            hintLabel.setText(hint);
            hintLabel.setIcon(null);
        }
        // A blank hint is displayed but not kept, so clicking the label prints nothing.
        if (hint.trim().isEmpty()) {
            lastHint = null;
        } else {
            lastHint = hint;
        }
    }

    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The transcript sits in a scroll pane in the centre; below it is a panel holding the
        // input with the hint label at its bottom.
        scrollpane = new JScrollPane();
        output = new javax.swing.JTextPane();
        inputPanel = new javax.swing.JPanel();
        input = new SolTextPane();
        hintLabel = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        scrollpane.setBorder(null);
        // There is no horizontal scrolling. Instead, the output width is sent to the engine as its
        // line width in outputComponentResized.
        scrollpane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        output.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(255, 255, 255), 5));
        output.setFont(new java.awt.Font("Monospaced", 0, 14));
        output.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                outputComponentResized(evt);
            }
        });
        scrollpane.setViewportView(output);

        add(scrollpane, java.awt.BorderLayout.CENTER);

        inputPanel.setPreferredSize(new java.awt.Dimension(108, 70));
        inputPanel.setLayout(new java.awt.BorderLayout());

        input.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, new java.awt.Color(204, 204, 204)), javax.swing.BorderFactory.createEmptyBorder(6, 6, 6, 6)));
        input.setFont(new java.awt.Font("Monospaced", 0, 14));
        input.setToolTipText("Type commands in this box.");
        input.setMinimumSize(new java.awt.Dimension(8, 100));
        input.setPreferredSize(new java.awt.Dimension(108, 100));
        input.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                inputFocusGained(evt);
            }
        });
        input.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                inputKeyPressed(evt);
            }
        });
        inputPanel.add(input, java.awt.BorderLayout.CENTER);

        hintLabel.setBackground(new java.awt.Color(255, 255, 255));
        hintLabel.setFont(hintLabel.getFont().deriveFont(hintLabel.getFont().getStyle() | java.awt.Font.ITALIC, hintLabel.getFont().getSize()-1));
        hintLabel.setForeground(new java.awt.Color(153, 153, 153));
        // lastHint starts null, so clicking the startup text prints nothing.
        hintLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/icons/action.png"))); // NOI18N
        hintLabel.setText("Type commands in this box; press TAB to complete filenames and functions");
        hintLabel.setToolTipText("Click to see more of this text.");
        hintLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
        hintLabel.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        hintLabel.setOpaque(true);
        hintLabel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                hintLabelMouseClicked(evt);
            }
        });
        inputPanel.add(hintLabel, java.awt.BorderLayout.PAGE_END);

        add(inputPanel, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    private void inputFocusGained(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_inputFocusGained
        
    }//GEN-LAST:event_inputFocusGained

    /**
     * Output width last sent to the engine, so resizes that change only the height send no new
     * setting.
     */
    int lastWidth = 0;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel hintLabel;
    private SolTextPane input;
    private javax.swing.JPanel inputPanel;
    private javax.swing.JTextPane output;
    private JScrollPane scrollpane;
    // End of variables declaration//GEN-END:variables

    private void outputComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_outputComponentResized
        if (output.getWidth() != lastWidth) {
            // Columns are the pixel width divided by the width of "@", minus 5. For example, 800
            // pixels with an 8-pixel "@" gives options(width=95).
            controller.getInstance().doNext(String.format("options(width=%d);", output.getWidth() / output.getFontMetrics(output.getFont()).stringWidth("@") - 5));
            lastWidth = output.getWidth();
        }
    }//GEN-LAST:event_outputComponentResized

    private void inputKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_inputKeyPressed
        // Queued so the key's edit is already in the document when completeFunc reads it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                completeFunc();
            }
        });
    }//GEN-LAST:event_inputKeyPressed

    private void hintLabelMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_hintLabelMouseClicked
        input.requestFocusInWindow();
        // Only hints that setHint shortened, which carry the action icon, are printed. The "?"
        // prefix gives the printed text the hint style.
        if (lastHint != null && hintLabel.getIcon() == Icons.action) {
            write("?" + lastHint + "\n");
        }
    }//GEN-LAST:event_hintLabelMouseClicked

    static {
        // This block runs after the style block above, in textual order, and before any instance
        // exists. quotePattern matches a quote followed by quote-free text up to the end,
        // symbolPattern the trailing run of characters without quotes, spaces or brackets, and
        // funcPattern a name of word characters and dots followed by "(" with no parentheses after
        // it.
        quotePattern = Pattern.compile("[\"\\']([^\"\\']*?)$");
        symbolPattern = Pattern.compile("([^\"\\'\\s\\$\\[\\]\\(\\)\\{\\}]*?)$");
        funcPattern = Pattern.compile("([\\d\\w\\.]*)\\([^\\(\\)]*?$");
    }
}
