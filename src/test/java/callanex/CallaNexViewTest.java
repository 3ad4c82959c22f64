/*
 * Launches the real application once for all tests and drives its Swing window as a user would,
 * then checks what the components show. Helpers run code on the event thread and wait for it, poll
 * until a condition holds, search the component tree by type or by button text, call focus and key
 * listeners directly, and answer file choosers from a background thread. All tests share the one
 * frame, so each test that needs banks or fields first creates a fresh configuration through its
 * model's button.
 */
package callanex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import callanex.gui.ChannelBankLine;
import callanex.gui.ChannelBankPanel;
import callanex.gui.MainSettingsJPanel;
import callanex.gui.SuggestList;

/**
 * The program as its users run it: started by CallaNexApp, driven through its menus, buttons
 * and fields.
 */
class CallaNexViewTest {

    /**
     * The main frame shared by every test, set once the application shows it.
     */
    static JFrame frame;

    @BeforeAll
    static void start() throws Exception {
        // The frame is polled for until it shows, because it is not assumed to be visible when
        // launch returns.
        Application.launch(CallaNexApp.class, new String[0]);
        frame = waitFor(() -> {
            JFrame f = CallaNexApp.getApplication().getMainFrame();
            return f.isShowing() ? f : null;
        });
    }

    /**
     * Runs the check on the event thread up to 300 times, 100 ms apart (about 30 seconds), and
     * returns the first result that is neither null nor false. An exception from the check counts
     * as not yet.
     */
    static <T> T waitFor(Callable<T> what) throws Exception {
        for (int i = 0; i < 300; i++) {
            AtomicReference<T> ret = new AtomicReference<>();
            AtomicReference<Exception> failure = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ret.set(what.call());
                } catch (Exception ex) {
                    failure.set(ex);
                }
            });
            if (ret.get() != null && !Boolean.FALSE.equals(ret.get())) {
                return ret.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("waited in vain");
    }

    /**
     * Runs the call on the event thread and waits for it. A checked exception is wrapped, so it
     * surfaces from invokeAndWait as an InvocationTargetException.
     */
    static <T> T onEdt(Callable<T> what) throws Exception {
        AtomicReference<T> ret = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                ret.set(what.call());
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        return ret.get();
    }

    /**
     * Depth-first search that returns root and every descendant of the given type. A JMenu's items
     * sit in its popup rather than among its components, so they are searched separately; this is
     * what lets menu items be found as buttons.
     */
    static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> ret = new ArrayList<>();
        if (type.isInstance(root)) {
            ret.add(type.cast(root));
        }
        if (root instanceof Container) {
            for (Component c : ((Container) root).getComponents()) {
                ret.addAll(find(c, type));
            }
        }
        if (root instanceof javax.swing.JMenu) {
            for (Component c : ((javax.swing.JMenu) root).getMenuComponents()) {
                ret.addAll(find(c, type));
            }
        }
        return ret;
    }

    /**
     * Matches either the text or the tooltip; the first match in tree order wins.
     */
    static AbstractButton button(String textOrTip) {
        for (AbstractButton b : find(frame.getRootPane(), AbstractButton.class)) {
            if (textOrTip.equals(b.getText()) || textOrTip.equals(b.getToolTipText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + textOrTip);
    }

    static void click(String textOrTip) throws Exception {
        onEdt(() -> {
            button(textOrTip).doClick();
            return null;
        });
    }

    /**
     * Clicks the model's button and returns the root of the first tree. The tests take its child 0
     * as the banks node and child 1 as the general settings node.
     */
    static DefaultMutableTreeNode newConfiguration(String model) throws Exception {
        click(model);
        return onEdt(() -> (DefaultMutableTreeNode) find(frame.getRootPane(), JTree.class).get(0).getModel().getRoot());
    }

    /**
     * The text fields of the index-th channel line. Field 0 is the channel number, and the meaning
     * of the other fields differs between models.
     */
    static List<JTextField> row(ChannelBankPanel bank, int index) {
        return find(find(bank, ChannelBankLine.class).get(index), JTextField.class);
    }

    /** As the field's own listeners see a focus change to it. */
    static void focus(JTextField field) {
        for (FocusListener l : field.getFocusListeners()) {
            // Calling the listeners directly runs the code that reacts to focus without needing
            // the window to hold real keyboard focus.
            l.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
        }
    }

    /**
     * Sets the text and runs the field's input verifier as leaving the field would; the result
     * tells whether the value was accepted.
     */
    static boolean enter(JTextField field, String text) {
        field.setText(text);
        return field.getInputVerifier().verify(field);
    }

    /** Answers the next file chooser with the file, as a user would. */
    static void chooseFile(File file) {
        // The chooser is modal, so the click that opens it does not return until the chooser
        // closes. This thread finds the chooser by polling all windows and queues the choice on
        // the event thread, which the modal dialog's loop keeps serving.
        new Thread(() -> {
            try {
                JFileChooser chooser = waitFor(() -> {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && !find(w, JFileChooser.class).isEmpty()) {
                            return find(w, JFileChooser.class).get(0);
                        }
                    }
                    return null;
                });
                SwingUtilities.invokeLater(() -> {
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                });
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }).start();
    }

    @Test
    void startShowsSearchTreeToolbarPortBoxAndMenus() throws Exception {
        assertTrue(onEdt(() -> frame.isShowing()));
        assertEquals("Файл", onEdt(() -> frame.getJMenuBar().getMenu(0).getText()));
        assertEquals("Помощь", onEdt(() -> frame.getJMenuBar().getMenu(1).getText()));
        assertTrue(onEdt(() -> button("Записать в станцию").isEnabled() == false));
        assertEquals("auto", onEdt(() -> find(frame.getRootPane(), javax.swing.JComboBox.class).get(0).getItemAt(0)));
    }

    @Test
    void newHandheldAndMobileConfigurations() throws Exception {
        // F25H has 8 banks of 16 lines with 10 fields per line and 9 general fields; F24K has 6
        // banks with 11 fields per line and 10 general fields.
        DefaultMutableTreeNode root = newConfiguration("F25H");
        assertEquals("F25H", root.getUserObject());
        DefaultMutableTreeNode banks = (DefaultMutableTreeNode) root.getChildAt(0);
        assertEquals(8, banks.getChildCount());
        ChannelBankPanel bank = (ChannelBankPanel) ((DefaultMutableTreeNode) banks.getChildAt(7)).getUserObject();
        assertEquals("Банк 8", bank.toString());
        assertEquals(16, find(bank, ChannelBankLine.class).size());
        assertEquals(10, row(bank, 0).size());
        MainSettingsJPanel general = (MainSettingsJPanel) ((DefaultMutableTreeNode) root.getChildAt(1)).getUserObject();
        assertEquals("Общие настройки", general.toString());
        assertEquals(9, find(general, JTextField.class).size());

        // A second new configuration rebuilds the tree, so the root is fetched again instead of
        // reused.
        root = newConfiguration("F24K");
        banks = (DefaultMutableTreeNode) root.getChildAt(0);
        assertEquals(6, banks.getChildCount());
        bank = (ChannelBankPanel) ((DefaultMutableTreeNode) banks.getChildAt(0)).getUserObject();
        assertEquals(16, find(bank, ChannelBankLine.class).size());
        assertEquals(11, row(bank, 0).size());
        general = (MainSettingsJPanel) ((DefaultMutableTreeNode) root.getChildAt(1)).getUserObject();
        assertEquals(10, find(general, JTextField.class).size());
    }

    @Test
    void editChannelValues() throws Exception {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) newConfiguration("F25H").getChildAt(0).getChildAt(0);
        ChannelBankPanel bank = (ChannelBankPanel) node.getUserObject();
        onEdt(() -> {
            find(frame.getRootPane(), JTree.class).get(0).setSelectionPath(new TreePath(node.getPath()));
            return null;
        });
        JTextField field = onEdt(() -> row(bank, 0).get(1));
        // requestFocus is asynchronous, so it is retried until the field reports that it owns
        // focus.
        waitFor(() -> {
            field.requestFocus();
            return field.isFocusOwner();
        });
        onEdt(() -> {
            List<JTextField> fields = row(bank, 0);
            JTextField rx = fields.get(1);
            JTextField tx = fields.get(2);
            Color background = rx.getBackground();

            assertTrue(enter(rx, "145500000"));
            assertEquals("145500000", rx.getText());
            assertEquals("145500000", tx.getText(), "RX is copied to TX");

            // 145501000 / 12500 = 11640.08, which is not a whole step, so the value is refused and
            // the field is marked by colour and tooltip. 145512500 = 11641 * 12500 is accepted and
            // brings back the normal background.
            assertTrue(!enter(rx, "145501000"));
            assertNotEquals(background, rx.getBackground());
            assertEquals("Не кратно шагу 12,5 КГц", rx.getToolTipText());
            assertTrue(enter(rx, "145512500"));
            assertEquals(background, rx.getBackground());

            // 200000000 is a whole number of steps but lies outside the allowed range, so the
            // tooltip gives the range message.
            assertTrue(!enter(rx, "200000000"));
            assertEquals("Выход за допустимые пределы частоты", rx.getToolTipText());
            assertTrue(!enter(rx, "-145"), "a negative frequency is refused");
            // Scaled up by tens in floating point, this comes a fraction of a hertz off the step.
            assertTrue(enter(rx, "14,50125"));
            // The entry is stored as 145012500, which is 11601 * 12500, so the verifier accepts it
            // in spite of the fraction.
            assertEquals("145012500", rx.getText());
            assertTrue(enter(rx, "145500000"));

            // A MOUSE_CLICKED event with a click count of 2 is sent to the field's listeners; the
            // SuggestList it should open is found below and disposed so it does not linger into
            // other tests.
            for (MouseListener l : rx.getMouseListeners()) {
                l.mouseClicked(new MouseEvent(rx, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
            }
            return null;
        });
        // waitFor returns true only once a showing SuggestList has been found; returning false
        // keeps it polling.
        assertTrue(waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof SuggestList && w.isShowing()) {
                    w.dispose();
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    void copyAndPasteChannelRow() throws Exception {
        ChannelBankPanel bank = (ChannelBankPanel) ((DefaultMutableTreeNode) newConfiguration("F25H").getChildAt(0).getChildAt(1)).getUserObject();
        onEdt(() -> {
            List<JTextField> from = row(bank, 2);
            List<JTextField> to = row(bank, 5);
            enter(from.get(1), "150000000");
            enter(from.get(2), "151000000");
            enter(from.get(3), "5");

            String number = to.get(0).getText();
            // Focusing any field of a row selects the whole row, so copy takes RX, TX and the
            // other values from row 2 and paste puts them into row 5 by parameter class. The
            // channel number is not pasted.
            focus(from.get(4));
            button("Копировать").doClick();
            focus(to.get(1));
            button("Вставить").doClick();

            assertEquals("150000000", to.get(1).getText());
            assertEquals("151000000", to.get(2).getText(), "TX is pasted, not copied from RX");
            assertEquals(from.get(3).getText(), to.get(3).getText());
            assertEquals(number, to.get(0).getText(), "the channel number stays");

            // Ctrl released while the field's text is selected: a later plain C is only a letter.
            JTextField field = to.get(1);
            key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL, KeyEvent.CTRL_DOWN_MASK);
            field.selectAll();
            key(field, KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL, 0);
            field.select(0, 0);
            // An unconsumed event means the key listener did not treat the plain C as a copy
            // shortcut.
            assertTrue(!key(field, KeyEvent.KEY_PRESSED, KeyEvent.VK_C, 0).isConsumed());
            return null;
        });
    }

    /** As the field's own key listeners see a key. */
    static KeyEvent key(JTextField field, int id, int code, int modifiers) {
        // KEY_PRESSED goes to keyPressed and any other id goes to keyReleased; the event is
        // returned so the caller can see whether a listener consumed it.
        KeyEvent e = new KeyEvent(field, id, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : field.getKeyListeners()) {
            if (id == KeyEvent.KEY_PRESSED) {
                l.keyPressed(e);
            } else {
                l.keyReleased(e);
            }
        }
        return e;
    }

    @Test
    void saveThenOpenRestoresValues(@TempDir Path dir) throws Exception {
        // The second new configuration of a run replaces the first and is numbered from 1 again.
        newConfiguration("F25H");
        ChannelBankPanel bank = (ChannelBankPanel) ((DefaultMutableTreeNode) newConfiguration("F24K").getChildAt(0).getChildAt(0)).getUserObject();
        assertEquals("1", onEdt(() -> row(bank, 0).get(0).getText()));
        List<JTextField> fields = onEdt(() -> row(bank, 3));
        // Fields 1, 2 and 7 of the fourth F24K row take a name, a frequency and a power text; &&
        // stops at the first value that is refused.
        onEdt(() -> enter(fields.get(1), "Канал 4") && enter(fields.get(2), "160500000") && enter(fields.get(7), "Пониженная"));

        // The answer is queued before the click, because the click blocks until the chooser
        // closes.
        chooseFile(dir.resolve("cfg").toFile());
        click("Сохранить");
        // The saved file is expected at cfg.radio, so the extension is added to the chosen name.
        Path saved = dir.resolve("cfg.radio");
        String xml = Files.readString(saved);
        assertTrue(xml.contains("value=\"160500000\""), xml);
        // The name may be stored in upper case, so either form is accepted.
        assertTrue(xml.contains("value=\"КАНАЛ 4\"") || xml.contains("value=\"Канал 4\""), xml);
        // Splitting on the class name counts how often it occurs. Exactly one
        // PTTTimeoutStationParameter means the earlier F25H configuration's parameters were not
        // saved along with the F24K ones.
        assertEquals(1, xml.split("PTTTimeoutStationParameter").length - 1, "only the configuration shown");

        // Opened into a fresh configuration, as after a new start; power is a class F25H has too.
        ChannelBankPanel fresh = (ChannelBankPanel) ((DefaultMutableTreeNode) newConfiguration("F24K").getChildAt(0).getChildAt(0)).getUserObject();
        List<JTextField> opened = onEdt(() -> row(fresh, 3));
        chooseFile(saved.toFile());
        click("Открыть");
        // Opening may finish after the click returns, so the test waits until the frequency shows
        // in the fresh row before it checks the other fields.
        waitFor(() -> "160500000".equals(opened.get(2).getText()));
        assertTrue(onEdt(() -> opened.get(1).getText()).equalsIgnoreCase("Канал 4"));
        assertEquals("Пониженная", onEdt(() -> opened.get(7).getText()));
    }

    @Test
    void aboutBoxOpensAndCloses() throws Exception {
        // Clicked with invokeLater, because the modal about box would block an invokeAndWait until
        // the box closed.
        SwingUtilities.invokeLater(() -> button("О Программе...").doClick());
        CallaNexAboutBox about = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof CallaNexAboutBox && w.isShowing()) {
                    return (CallaNexAboutBox) w;
                }
            }
            return null;
        });
        // The about box has only one JButton, the close button, so the first one found is it.
        SwingUtilities.invokeLater(() -> find(about, javax.swing.JButton.class).get(0).doClick());
        assertTrue(waitFor(() -> !about.isShowing()));
    }

    @Test
    void exitAsksTheApplicationToEnd() throws Exception {
        AtomicBoolean asked = new AtomicBoolean();
        // Returning false from canExit vetoes the exit, so the shared application keeps running
        // for the other tests while the flag records that an exit was asked for.
        CallaNexApp.getApplication().addExitListener(new Application.ExitListener() {
            @Override
            public boolean canExit(EventObject event) {
                asked.set(true);
                return false;
            }

            @Override
            public void willExit(EventObject event) {
            }
        });
        JMenuItem exit = (JMenuItem) onEdt(() -> button("Выход"));
        assertEquals("ctrl pressed Q", exit.getAccelerator().toString());
        click("Выход");
        assertTrue(asked.get());
    }
}
