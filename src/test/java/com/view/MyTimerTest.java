/*
 * Exercises the timer window end to end by launching it through Main, then finding its controls by
 * their text, font size or column count. Listeners on the big display label log every text and
 * colour change into a shared list, and the tests assert on that log. Control actions run on the
 * event thread. Checks then poll from the test thread in 20 ms steps for up to ten seconds. Each
 * test starts a fresh window, and the cleanup clicks stop before disposing every window.
 */
package com.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Drives the window that the start opens; needs a display and a sound card (or stubs/asound.conf).
class MyTimerTest {
    private MyTimer frame;
    // Every text the display shows, and "colour" each time its colour changes.
    private final List<String> shown = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() {
        Main.main(new String[0]);
        // Windows disposed by earlier tests stay in Frame.getFrames(), so only a displayable
        // MyTimer counts.
        frame = (MyTimer) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof MyTimer && f.isDisplayable()).findFirst().orElseThrow();
        // The listeners are added after construction, so the initial " 0:0:0" is never logged.
        display().addPropertyChangeListener("text", e -> shown.add((String) e.getNewValue()));
        display().addPropertyChangeListener("foreground", e -> shown.add("colour"));
    }

    @AfterEach
    void close() throws Exception {
        // Stops any countdown or alarm thread before the windows go away, so none carries over
        // into the next test.
        onEdt(() -> button("停止").doClick());
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    @Test
    void startShowsTheWindowWithItsControls() {
        assertEquals("计时器", frame.getTitle());
        assertTrue(frame.isShowing());
        assertEquals(32, frame.getIconImage().getWidth(null));
        JComboBox<?> units = find(frame, JComboBox.class, c -> true);
        assertEquals(List.of("输入秒钟", "输入分钟", "输入小时"),
                List.of(units.getItemAt(0), units.getItemAt(1), units.getItemAt(2)));
        assertTrue(timeField().isShowing());
        for (String label : List.of("开始", "停止", "选择声音")) {
            assertTrue(button(label).isShowing(), label);
        }
        assertEquals(" 0:0:0", display().getText());
        assertEquals("alarm", soundField().getText());
    }

    @Test
    void unitTurnsTheNumberIntoSecondsMinutesOrHours() throws Exception {
        // The display reads minutes:seconds:tenths, so the expected first reading for an input of
        // 1 is indexed by unit: 1 second gives " 0:1:0", 1 minute gives " 1:0:0", and 1 hour gives
        // " 60:0:0".
        String[] firstShown = {" 0:1:0", " 1:0:0", " 60:0:0"};
        for (int unit : new int[]{1, 2, 0}) {
            shown.clear();
            onEdt(() -> find(frame, JComboBox.class, c -> true).setSelectedIndex(unit));
            startWith("1");
            waitFor(() -> shown.contains(firstShown[unit]), firstShown[unit]);
        }
    }

    @Test
    void countdownRunsToTimeUpAndBadInputStartsNone() throws Exception {
        // Blank input must neither start a countdown nor log anything within 300 ms.
        startWith("  ");
        Thread.sleep(300);
        assertEquals(List.of(), shown);
        startWith("1");
        waitFor(() -> shown.contains(" 时间到了"), "time up");
        List<String> seen = List.copyOf(shown);
        List<String> countdown = seen.subList(0, seen.indexOf(" 时间到了"));
        // Starting recolours the display before the first reading is shown.
        assertEquals("colour", countdown.get(0));
        assertEquals(" 0:1:0", countdown.get(1));
        assertTrue(countdown.contains(" 0:0:5"));
        assertEquals(" 0:0:0", countdown.get(countdown.size() - 1));
        // invokeLater rather than invokeAndWait, because the modal error dialog would block the
        // event thread until it closes.
        SwingUtilities.invokeLater(() -> {
            timeField().setText("abc");
            button("开始").doClick();
        });
        // This is the message of a NumberFormatException from parsing the text as a number.
        assertEquals("For input string: \"abc\"", awaitInDialog(JOptionPane.class).getMessage());
    }

    @Test
    void stopEndsARunningCountdown() throws Exception {
        startWith("60");
        // " 0:59:9" is the first tick after 60 seconds, which proves the countdown is running.
        waitFor(() -> shown.contains(" 0:59:9"), "countdown");
        onEdt(() -> button("停止").doClick());
        waitFor(MyTimerTest::nothingRuns, "the countdown ends");
        assertEquals(" 已停止", display().getText());
    }

    @Test
    void enterStartsWhenIdleAndStopsWhenRunning() throws Exception {
        onEdt(() -> timeField().setText("60"));
        pressEnter();
        waitFor(() -> shown.contains(" 0:59:9"), "countdown");
        pressEnter();
        waitFor(() -> " 已停止".equals(display().getText()), "stopped");
    }

    @Test
    void chooseSoundTakesMp3FilesOnly() throws Exception {
        // The file need not exist; only its name, without ".mp3", appears in the field.
        choose(new File("beep.mp3"));
        waitFor(() -> "beep".equals(soundField().getText()), "the sound's name");
        choose(new File("beep.wav"));
        assertEquals("只支持mp3", awaitInDialog(JOptionPane.class).getMessage());
        // A rejected file leaves the previous choice in place.
        assertEquals("beep", soundField().getText());
    }

    @Test
    void alarmReplaysUntilStoppedAndReportsAGoneSound() throws Exception {
        startWith("1");
        // The alarm counts as replaying once the display turns "提醒状态" and then changes colour
        // again.
        waitFor(() -> shown.contains("提醒状态") && shown.lastIndexOf("colour") > shown.indexOf("提醒状态"),
                "a second round");
        onEdt(() -> button("停止").doClick());
        waitFor(MyTimerTest::nothingRuns, "the alarm ends");
        assertEquals(" 已停止", display().getText());
        choose(new File("gone.mp3"));
        waitFor(() -> "gone".equals(soundField().getText()), "the sound's name");
        startWith("1");
        JOptionPane error = awaitInDialog(JOptionPane.class);
        assertEquals("错误", ((JDialog) SwingUtilities.getWindowAncestor(error)).getTitle());
        // The message comes from opening a missing file; its wording in brackets depends on the
        // platform.
        assertEquals("gone.mp3 (No such file or directory)", error.getMessage());
    }

    private void choose(File file) throws Exception {
        // The file chooser is modal, so it is opened asynchronously and then fetched from the
        // showing dialogs.
        SwingUtilities.invokeLater(() -> button("选择声音").doClick());
        JFileChooser chooser = awaitInDialog(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private void startWith(String text) throws Exception {
        onEdt(() -> {
            timeField().setText(text);
            button("开始").doClick();
        });
    }

    private void pressEnter() throws Exception {
        // AWT requires KEY_TYPED events to carry VK_UNDEFINED and the typed character, here Enter.
        onEdt(() -> timeField().dispatchEvent(
                new KeyEvent(timeField(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '\n')));
    }

    private JLabel display() {
        // Only the display label uses a 63-point font.
        return find(frame, JLabel.class, l -> l.getFont().getSize() == 63);
    }

    private JTextField timeField() {
        // The time field is the one with 8 columns; the sound field keeps the default of 0.
        return find(frame, JTextField.class, f -> f.getColumns() == 8);
    }

    private JTextField soundField() {
        return find(frame, JTextField.class, f -> f.getColumns() == 0);
    }

    private JButton button(String text) {
        return find(frame, JButton.class, b -> text.equals(b.getText()));
    }

    // Neither a countdown nor an alarm thread of the timer is left.
    private static boolean nothingRuns() {
        // Only frames whose class is exactly MyTimer count, so code in its nested classes does not
        // keep this false.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().equals(MyTimer.class.getName()));
    }

    /**
     * Searches depth first in component order and returns the first match, or null if there is
     * none.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Component> T awaitInDialog(Class<T> type) throws InterruptedException {
        // Polls showing JDialogs for up to 500 × 20 ms = 10 s.
        for (int i = 0; i < 500; i++) {
            for (Window window : Window.getWindows()) {
                T found = window instanceof JDialog && window.isShowing() ? find(window, type, c -> true) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(20);
        }
        // fail always throws; the return only satisfies the compiler's generic return type.
        return fail("no dialog holds a " + type.getSimpleName());
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // Checks the condition once more, so a timeout fails with the given description.
        assertTrue(condition.getAsBoolean(), what);
    }

    private static void onEdt(Runnable action) throws Exception {
        // Blocks until the action finishes on the event thread; any exception it throws arrives
        // wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(action);
    }
}
