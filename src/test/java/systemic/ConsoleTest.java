/*
 * Drives a real Frame, with R running as a child process, through the Terminal's input box, output
 * pane and hint label, and checks the console's text and styles. The Frame is built once and
 * shared by all tests, so R's state carries over from one test to the next; only the terminal is
 * cleared before each test. Keys, typing and clicks are simulated on the Swing event thread
 * through onEdt. Because R's answers arrive on reader threads, waitFor polls on that thread for up
 * to ten seconds.
 */
package systemic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import uicomponents.Terminal;
import utils.UIUtils;

/**
 * The console as the program starts it: a Frame joins the Terminal to a Controller running R.
 */
public class ConsoleTest {

    /**
     * Shared by all tests; start sets them, and the crash test calls start again, which replaces
     * them.
     */
    static Frame frame;
    static JTextPane input;
    static JTextPane output;
    static JLabel hint;

    @BeforeClass
    public static void start() throws Exception {
        // The session file and the test files go under the home folder, so it must exist.
        new File(System.getProperty("user.home")).mkdirs();
        // Built on the event thread; a checked exception is rethrown unchecked, since the Runnable
        // can't throw it.
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame = new Frame();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // Found by the names the Terminal gives them; the hint is the first JLabel in a
        // depth-first search.
        input = (JTextPane) find(frame.terminal, "terminal.input");
        output = (JTextPane) find(frame.terminal, "terminal.output");
        hint = (JLabel) find(frame.terminal, null);
    }

    @AfterClass
    public static void stop() {
        frame.controller.stop();
    }

    /**
     * Empties the console before each test, so whole-output assertions see only that test's text.
     */
    @Before
    public void clear() throws Exception {
        onEdt(() -> {
            frame.terminal.clear();
            return null;
        });
    }

    /**
     * Searches depth-first: with a name, it returns the first component carrying it; with null,
     * the first JLabel; and null when nothing matches.
     */
    static Component find(Container c, String name) {
        for (Component child : c.getComponents()) {
            if (name == null ? child instanceof JLabel : name.equals(child.getName())) {
                return child;
            }
            Component found = child instanceof Container ? find((Container) child, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs call on the event thread and waits for it; the result leaves through a one-element
     * array, because the lambda can't assign a local.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return (T) result[0];
    }

    /**
     * Polls every 50 ms, checking condition on the event thread, and fails after 10 s with the
     * output in the message.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!onEdt(condition)) {
            assertTrue("timed out; output: " + frame.terminal.getOutput(), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static void waitForOutput(String text) throws Exception {
        waitFor(() -> frame.terminal.getOutput().contains(text));
    }

    /**
     * Presses a key in the input box: its key listeners, then the action that its key binding
     * names. Without a window the focus manager would hand the key to no one.
     */
    static void press(int key, int modifiers) throws Exception {
        onEdt(() -> {
            KeyEvent e = new KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED);
            for (KeyListener l : input.getKeyListeners()) {
                l.keyPressed(e);
            }
            Object action = input.getInputMap().get(KeyStroke.getKeyStrokeForEvent(e));
            if (action != null) {
                input.getActionMap().get(action).actionPerformed(new ActionEvent(input, ActionEvent.ACTION_PERFORMED, null));
            }
            return null;
        });
    }

    /**
     * Puts text in the input box, with the caret at its end or before the last back characters.
     */
    static void type(String text, int back) throws Exception {
        onEdt(() -> {
            input.setText(text);
            // back counts from the end: type("f(x)", 1) puts the caret at 3, just before the
            // closing parenthesis.
            input.setCaretPosition(text.length() - back);
            return null;
        });
    }

    static void enter(String text) throws Exception {
        type(text, 0);
        press(KeyEvent.VK_ENTER, 0);
    }

    static AttributeSet style(String text) throws Exception {
        return onEdt(() -> ((StyledDocument) output.getDocument()).getCharacterElement(frame.terminal.getOutput().indexOf(text)).getAttributes());
    }

    static void click(int position) throws Exception {
        onEdt(() -> {
            // The event's own coordinates are 1,1, so the place clicked is given by setting the
            // caret first.
            output.setCaretPosition(position);
            output.dispatchEvent(new MouseEvent(output, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.NOBUTTON));
            return null;
        });
    }

    @Test
    public void startLoadsTheHelpersIntoR() throws Exception {
        // .gui.complete exists only once R has run the helpers that were sent at start.
        enter("exists('.gui.complete')");
        waitForOutput("[1] TRUE");
    }

    @Test
    public void commandShowsItsResultAndErrorsInRed() throws Exception {
        enter("stop('bad thing')");
        waitForOutput("Error: bad thing");
        assertEquals(Color.red, StyleConstants.getForeground(style("Error: bad thing")));
        type("a <- 20", 0);
        // Shift+Enter keeps 'a <- 20' in the box as a first line; 'a + 1' is then appended, and
        // plain Enter sends both, each echoed with => before R prints 21.
        press(KeyEvent.VK_ENTER, KeyEvent.SHIFT_DOWN_MASK);
        onEdt(() -> {
            input.setCaretPosition(input.getText().length());
            input.getDocument().insertString(input.getText().length(), "a + 1", null);
            return null;
        });
        press(KeyEvent.VK_ENTER, 0);
        waitForOutput("[1] 21");
        assertTrue(frame.terminal.getOutput().contains("=> a <- 20\n=> a + 1\n"));
        assertTrue(StyleConstants.isBold(style("=> a + 1")));
    }

    @Test
    public void noteIsShownAndNotRun() throws Exception {
        // A line starting with # is echoed to the output but not sent to R, so 42 never shows.
        enter("# 6 * 7");
        enter("6 * 8");
        waitForOutput("[1] 48");
        assertTrue(frame.terminal.getOutput().startsWith("# 6 * 7\n"));
        assertFalse(frame.terminal.getOutput().contains("[1] 42"));
    }

    @Test
    public void bangRunsAShellCommand() throws Exception {
        // The ! prefix sends the rest to the shell; its output arrives on a line of its own.
        enter("!echo 'shell said'");
        waitForOutput("\nshell said\n");
    }

    @Test
    public void backquoteMakesAKnownObjectTheKernel() throws Exception {
        enter("kern <- 1:3");
        // Backquote sets the kernel only to a known object: kern exists and nope does not, so the
        // kernel stays kern.
        enter("`kern");
        assertEquals("kern", frame.controller.getKernel());
        enter("`nope");
        assertEquals("kern", frame.controller.getKernel());
    }

    @Test
    public void kernelsAreNoneWhileRIsBusyAndALateAnswerIsNotTaken() throws Exception {
        // R sleeps 2.5 s, past getKernels's 2 s wait, so the first call gets none. R answers it
        // later under the old question number, which is ignored, and the second call gets the
        // fresh list that includes after.
        frame.controller.exec("Sys.sleep(2.5)");
        assertEquals(0, frame.controller.getKernels().length);
        frame.controller.exec("after <- 1");
        assertTrue(Arrays.asList(frame.controller.getKernels()).contains("after"));
    }

    @Test
    public void upAndDownWalkTheHistoryAndEscapeClears() throws Exception {
        enter("# first");
        enter("# second");
        // Two ups step back from the newest entry to # first; one down moves forward again.
        press(KeyEvent.VK_UP, 0);
        press(KeyEvent.VK_UP, 0);
        assertEquals("# first", onEdt(() -> input.getText()));
        press(KeyEvent.VK_DOWN, 0);
        assertEquals("# second", onEdt(() -> input.getText()));
        press(KeyEvent.VK_ESCAPE, 0);
        assertEquals("", onEdt(() -> input.getText()));
    }

    @Test
    public void tabCompletesAFileName() throws Exception {
        File dir = new File(System.getenv("HOME"), "files");
        dir.mkdirs();
        for (String name : new String[]{"alpha1", "alpha2", "alpha3", "alpha4", "beta"}) {
            new File(dir, name).createNewFile();
        }
        // The caret sits before ')': the name be before it completes to beta, and the closing
        // characters stay put.
        type("read('" + dir + "/be')", 2);
        press(KeyEvent.VK_TAB, 0);
        waitFor(() -> input.getText().equals("read('" + dir + "/beta')"));
        // A leading ~ is replaced by the home folder in the completed text.
        type("read(\"~/files/be\")", 2);
        press(KeyEvent.VK_TAB, 0);
        waitFor(() -> input.getText().equals("read(\"" + System.getenv("HOME") + "/files/beta\")"));
        // al matches alpha1 to alpha4, which agree only up to alpha, so pha is added; a click on
        // the hint then writes the four names to the output, tab separated.
        type("read('" + dir + "/al", 0);
        press(KeyEvent.VK_TAB, 0);
        waitFor(() -> input.getText().endsWith("/alpha"));
        onEdt(() -> {
            hint.dispatchEvent(new MouseEvent(hint, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        waitForOutput("alpha1\talpha2\talpha3\t\nalpha4\t\n");
    }

    @Test
    public void tabCompletesAnRName() throws Exception {
        // Sys.ti extends only to Sys.time, the common start of Sys.time and Sys.timezone, and the
        // hint lists both.
        type("Sys.ti", 0);
        press(KeyEvent.VK_TAB, 0);
        waitFor(() -> input.getText().equals("Sys.time"));
        waitFor(() -> hint.getText().equals("Sys.time Sys.timezone"));
    }

    @Test
    public void typingACallShowsItsArguments() throws Exception {
        type("paste(", 0);
        // Shift+9 is pressed with paste( already typed; the hint then shows paste's arguments.
        press(KeyEvent.VK_9, KeyEvent.SHIFT_DOWN_MASK);
        waitFor(() -> hint.getText().startsWith("paste(..., sep = \" \""));
    }

    @Test
    public void everyClickOnALinksWordRunsIt() throws Exception {
        enter("cat('see >>>T\\n')");
        waitForOutput("\u219dT");
        int arrow = frame.terminal.getOutput().indexOf("\u219dT");
        assertEquals(Color.BLUE, StyleConstants.getForeground(style("\u219dT")));
        click(arrow + 1);
        // One TRUE splits the output into two pieces, and two split it into three.
        waitFor(() -> frame.terminal.getOutput().split("TRUE").length == 2);
        click(arrow + 2);
        waitFor(() -> frame.terminal.getOutput().split("TRUE").length == 3);

        // A click at 0, outside any link, must log nothing from the Terminal.
        List<LogRecord> logged = new ArrayList<>();
        Logger.getLogger(Terminal.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        click(0);
        assertEquals(new ArrayList<>(), logged);
    }

    @Test
    public void execRunsSilentWhenTheEchoPreferenceIsOff() throws Exception {
        onEdt(() -> {
            // With false the command runs without an echo; with true it is echoed with =>, so only
            // the second one shows.
            frame.terminal.exec("cat('ran quietly\\n')", Terminal.ECHO_KERNEL, false);
            return null;
        });
        waitForOutput("ran quietly\n");
        onEdt(() -> {
            frame.terminal.exec("cat('ran aloud\\n')", Terminal.ECHO_KERNEL, true);
            return null;
        });
        waitForOutput("ran aloud\n");
        assertEquals("ran quietly\n=> cat('ran aloud\\n')\nran aloud\n", frame.terminal.getOutput());
    }

    @Test
    public void notificationsFromRReachTheConsole() throws Exception {
        // The #plot notification names a PNG file, which must appear as an icon in the output.
        enter("k2 <- 1; png(f <- tempfile(fileext = '.png')); plot(1); invisible(dev.off()); .gui.notify('#plot', f)");
        enter("`k2");
        // @kernel@ becomes the kernel k2 and @ins@ marks the caret, so summary(k2, ) gets caret
        // 12, just before ')'; the text after @@ goes to the output.
        enter(".gui.notify('#input', 'summary(@kernel@, @ins@)@@pick a\\nsecond line')");
        waitFor(() -> input.getText().equals("summary(k2, )"));
        assertEquals(12, (int) onEdt(() -> input.getCaretPosition()));
        assertTrue(frame.terminal.getOutput().contains("pick a\nsecond line"));
        // Only the first @ins@ sets the caret; the second is dropped, giving f() with caret 2.
        onEdt(() -> frame.terminal.setInput("f(@ins@)@ins@", "a hint"));
        assertEquals("f()", onEdt(() -> input.getText()));
        assertEquals(2, (int) onEdt(() -> input.getCaretPosition()));
        waitFor(() -> {
            StyledDocument doc = (StyledDocument) output.getDocument();
            for (int i = 0; i < doc.getLength(); i++) {
                if (StyleConstants.getIcon(doc.getCharacterElement(i).getAttributes()) != null) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void outputIsStyledByPrefixAndKeptWithinItsLimits() throws Exception {
        onEdt(() -> {
            // Each prefix picks a style: # gives the comment colour and => gives bold, and both
            // prefixes stay in the text; !! gives red, ? dark green and ~~ bold, and each of these
            // is removed.
            frame.terminal.exec("# note", false);
            for (String line : new String[]{"=> cmd\n", "!!wrong\n", "?hint\n", "~~bold\n"}) {
                frame.terminal.write(line);
            }
            return null;
        });
        assertEquals("# note\n=> cmd\nwrong\nhint\nbold\n", frame.terminal.getOutput());
        assertEquals(UIUtils.commentColor, StyleConstants.getForeground(style("# note")));
        assertTrue(StyleConstants.isBold(style("=> cmd")));
        assertEquals(Color.red, StyleConstants.getForeground(style("wrong")));
        assertEquals(Color.green.darker().darker(), StyleConstants.getForeground(style("hint")));
        assertTrue(StyleConstants.isBold(style("bold")));

        // A chunk is 10000 characters with its newline; two written at once come out chopped,
        // keeping one chunk plus an 18-character note.
        String chunk = "x".repeat(9999) + "\n";
        onEdt(() -> {
            frame.terminal.write(chunk + chunk);
            return null;
        });
        assertTrue(frame.terminal.getOutput().endsWith("x\n\n(output chopped)\n"));
        onEdt(() -> {
            for (int i = 0; i < 11; i++) {
                frame.terminal.write(chunk);
            }
            return null;
        });
        // Worked: 30 characters of styled lines, 10018 from the chopped write, and 110000 from
        // eleven chunks, less 25000 trimmed once the output grew past its limit.
        assertEquals(30 + 10018 + 11 * 10000 - 25000, frame.terminal.getOutput().length());
    }

    @Test
    public void resizingTheOutputSetsRsWidth() throws Exception {
        int width = onEdt(() -> {
            output.setSize(600, 300);
            // Expected R width: the pane's width in @ characters less 5; with an 8-pixel @, that
            // is 600 / 8 - 5 = 70.
            return 600 / output.getFontMetrics(output.getFont()).stringWidth("@") - 5;
        });
        enter("getOption('width')");
        waitForOutput("[1] " + width + "\n");
    }

    @Test
    public void sessionIsSavedAndLoadedBack() throws Exception {
        enter("saved <- 1");
        // One command is saved. Output written after saving is lost when loading clears the
        // console; the saved output comes back in dark gray, and the command returns to the
        // history.
        File file = new File(System.getenv("HOME"), "saved.session");
        onEdt(() -> {
            frame.controller.saveSession(file.getPath());
            frame.terminal.write("later output\n");
            frame.controller.loadSession(file.getPath());
            return null;
        });
        String session = Files.readString(file.toPath());
        assertTrue(session.startsWith("--[[\n@History\n"));
        assertTrue(session.endsWith("saved <- 1\n@End\n@Output\n=> saved <- 1\n\n@End\n--]]\n"));
        assertEquals("=> saved <- 1\n", frame.terminal.getOutput());
        assertEquals(Color.darkGray, StyleConstants.getForeground(style("=> saved")));
        press(KeyEvent.VK_UP, 0);
        assertEquals("saved <- 1", onEdt(() -> input.getText()));
    }

    @Test
    public void crashedRunIsBroughtBackByItsLink() throws Exception {
        String home = System.getProperty("user.home");
        // A fresh home folder keeps this test's session and crashed files apart; the old value is
        // put back afterwards.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        try {
            enter("cat('before the crash\\n')");
            waitForOutput("\nbefore the crash\n");
            enter("invisible(0)");
            // Stopping R without closing the window leaves the session file behind, as a crash
            // would; start then builds a new Frame, which moves the file aside and writes the
            // restore link.
            frame.controller.getInstance().stop();
            start();
            waitForOutput("\u219dRESTORE.CRASH");
            click(frame.terminal.getOutput().indexOf("\u219dRESTORE.CRASH") + 1);
            // The restored output is shown in dark gray, and the last command is back in the
            // history.
            assertEquals("=> cat('before the crash\\n')\nbefore the crash\n=> invisible(0)\n", frame.terminal.getOutput());
            assertEquals(Color.darkGray, StyleConstants.getForeground(style("before")));
            press(KeyEvent.VK_UP, 0);
            assertEquals("invisible(0)", onEdt(() -> input.getText()));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void popupMenuCutsCopiesPastesAndSelectsAll() throws Exception {
        type("some text", 0);
        onEdt(() -> {
            // Select ' text' and cut, leaving some; pasting at 0 gives ' textsome'; select all and
            // copy; pasting at the end doubles it.
            input.select(4, 9);
            item(0).doClick(0);
            input.setCaretPosition(0);
            item(2).doClick(0);
            item(3).doClick(0);
            item(1).doClick(0);
            input.setCaretPosition(input.getText().length());
            item(2).doClick(0);
            return null;
        });
        assertEquals(" textsome textsome", onEdt(() -> input.getText()));
    }

    /**
     * Items come in the order UIUtils adds them: 0 cut, 1 copy, 2 paste, 3 select all.
     */
    static JMenuItem item(int index) {
        return (JMenuItem) input.getComponentPopupMenu().getComponent(index);
    }
}
