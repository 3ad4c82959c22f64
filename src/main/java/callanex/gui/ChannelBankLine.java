/*
 * Builds one table row for a channel, giving each StationParameter passed in a borderless text
 * field inside a one-row grid 30 pixels high. The constructor gives every field the same kinds of
 * handlers: a verifier, key shortcuts, a focus report to the clipboard and hover colouring. The
 * row's parameters are collected into one set, which is handed to each parameter and to the
 * clipboard. Rows alternate between white and a platform-specific grey through a counter shared by
 * all instances, and hovering over any field recolours the whole row until the pointer leaves.
 */
package callanex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.InputVerifier;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callanex.core.ClipBoard;
import callanex.core.StationParameter;

public final class ChannelBankLine extends JPanel {

    /**
     * True when the lowercased os.name property contains "mac". It selects Meta instead of Control
     * as the shortcut modifier and picks the grey stripe tone.
     */
    private final boolean isMacOS;

    private final Color MOUSE_IN_COLOR = new Color(133, 166, 205);

    private final Color MACOS_GREY = new Color(240, 244, 247);
    private final Color WIN_GREY = new Color(225, 235, 242);

    private final Color lineBackground;

    /**
     * Holds every parameter shown in this row. The same set goes to the clipboard whenever any
     * field gains focus.
     */
    private final Set<StationParameter> attachedParameters = new HashSet<>();

    /**
     * Counts rows built across all instances, so stripes keep alternating from one bank to the
     * next. The first row made (count 0) is grey, the second is white, and so on.
     */
    private static int chCnt = 0;

    public ChannelBankLine(Object[] params) {

        // Detect operation system
        String vers = System.getProperty("os.name").toLowerCase();
        if (vers.indexOf("mac") != -1) {
            isMacOS = true;
        } else {
            isMacOS = false;
        }

        // Alternate line backgrounds
        if (chCnt++ % 2 != 0) {
            lineBackground = Color.WHITE;
        } else {
            if (isMacOS) {
                lineBackground = MACOS_GREY;
            } else {
                lineBackground = WIN_GREY;
            }
        }

        initComponents();

        for (final Object item : params) {

            // Every element must be a StationParameter; anything else throws ClassCastException
            // and stops construction.
            final StationParameter p = (StationParameter) item;
            final JTextField jTextField = new JTextField();
            jTextField.setEditable(p.isSuggestEditable());

            String suggest[] = p.getSuggest();
            if (suggest != null) {
                jTextField.addMouseListener(new SuggestMouseListener(jTextField, suggest));
            }

            // The stripe colour is passed in so that a successful check paints the field back to
            // that colour rather than to its default.
            final InputVerifier iv = new JTextFieldInputVerifier(jTextField, p, lineBackground);
            jTextField.setInputVerifier(iv);

            p.attach(jTextField);

            jTextField.setToolTipText(p.commentItPlease(p));
            jTextField.setText(p.toString());

            jTextField.setForeground(Color.BLACK);
            jTextField.setBorder(null);

            attachedParameters.add(p);

            jTextField.addFocusListener(new FocusListener() {

                @Override
                public void focusGained(FocusEvent fe) {
                    ClipBoard.getInstance().parameterSelected(attachedParameters);
                }

                @Override
                public void focusLost(FocusEvent fe) {
                }
            });

            jTextField.addKeyListener(new KeyAdapter() {

                @Override
                public void keyTyped(KeyEvent e) {

                    // The key char is compared against key codes because Enter and Escape have the
                    // same numeric values as the newline and escape characters.
                    int k = e.getKeyChar();

                    switch (k) {
                        case KeyEvent.VK_ENTER:
                            iv.verify(jTextField);
                            break;

                        // Escape discards the edit by restoring the parameter's current text.
                        // Verifying then finds no change and only resets the tooltip and colours.
                        case KeyEvent.VK_ESCAPE:
                            jTextField.setText(p.toString());
                            iv.verify(jTextField);
                            break;
                    }

                }

                // Shortcut state belongs to this field alone. Each C or V flag stays set from its
                // key press until its key release.
                private boolean ctrlPressed = false;
                private boolean cPressed = false;
                private boolean vPressed = false;

                @Override
                public void keyPressed(KeyEvent e) {

                    // While text is selected, the listener neither updates the flags nor consumes
                    // the event.
                    if (jTextField.getSelectedText() != null) {
                        return;
                    }
                    // The modifier is taken from the event, as its release may have come while
                    // text was selected or while another field had the focus.
                    ctrlPressed = isMacOS ? e.isMetaDown() : e.isControlDown();

                    switch (e.getKeyCode()) {

                        case KeyEvent.VK_CONTROL:
                            if (!isMacOS) {
                                ctrlPressed = true;
                            }
                            break;

                        case KeyEvent.VK_C:
                            cPressed = true;
                            break;

                        case KeyEvent.VK_V:
                            vPressed = true;
                            break;

                        case KeyEvent.VK_META:
                            if (isMacOS) {
                                ctrlPressed = true;
                            }
                            break;
                    }

                    // Example: on Windows, holding Control and pressing C produces a C press whose
                    // event reports Control down, so both flags are true and the copy runs.
                    // Consuming the event keeps the field from also handling the key.
                    if (ctrlPressed && cPressed) {
                        ClipBoard.getInstance().doCopy();
                        e.consume();
                    } else if (ctrlPressed && vPressed) {
                        ClipBoard.getInstance().doPaste();
                        e.consume();
                    }

                }

                @Override
                public void keyReleased(KeyEvent e) {
                    if (jTextField.getSelectedText() != null) {
                        return;
                    }

                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_CONTROL:
                            if (!isMacOS) {
                                ctrlPressed = false;
                            }
                            break;

                        case KeyEvent.VK_C:
                            cPressed = false;
                            break;

                        case KeyEvent.VK_V:
                            vPressed = false;
                            break;

                        case KeyEvent.VK_META:
                            if (isMacOS) {
                                ctrlPressed = false;
                            }
                            break;
                    }
                    // A release that arrives while the combination is still held is also consumed
                    // and is logged to standard output.
                    if (ctrlPressed && cPressed) {
                        System.out.println("Blocked CTRl+C");
                        e.consume();
                    } else if (ctrlPressed && vPressed) {
                        System.out.println("Blocked CTRl+V");
                        e.consume();
                    }

                }

            });

            // Hovering recolours the whole row through the overridden setters, which reach every
            // child field. Leaving restores the stripe colour and black text.
            jTextField.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseEntered(MouseEvent me) {
                    ChannelBankLine.this.setBackground(MOUSE_IN_COLOR);
                    ChannelBankLine.this.setForeground(Color.WHITE);
                }

                @Override
                public void mouseExited(MouseEvent me) {
                    ChannelBankLine.this.setDefaultBackground();
                    ChannelBankLine.this.setDefaultForeground();
                }

            });

            add(jTextField);
        }

        // Register the linked components
        for (StationParameter p : attachedParameters) {
            p.attach(attachedParameters);
        }

        // Applied last, once all fields exist, so that they pick up the stripe colour.
        setDefaultBackground();

    }

    public void setDefaultBackground() {

        super.setBackground(lineBackground);

        Component c[] = this.getComponents();
        for (Component co : c) {
            co.setBackground(lineBackground);
        }

    }

    public void setDefaultForeground() {

        super.setForeground(Color.BLACK);

        Component c[] = this.getComponents();
        for (Component co : c) {
            co.setForeground(Color.BLACK);
        }

    }

    /**
     * Passes the colour on to every child, so the hover handlers can restyle a whole row with one
     * call.
     */
    @Override
    public void setForeground(Color c) {

        super.setForeground(c);

        Component cc[] = this.getComponents();
        for (Component co : cc) {
            co.setForeground(c);
        }

    }

    @Override
    public void setBackground(Color c) {

        super.setBackground(c);

        Component cc[] = this.getComponents();
        for (Component co : cc) {
            co.setBackground(c);
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Height is capped at 30 while width may grow, and the zero preferred width leaves the
        // width to the container. A GridLayout with no arguments puts all fields in one row with
        // equal widths.
        setMaximumSize(new java.awt.Dimension(32767, 30));
        setPreferredSize(new java.awt.Dimension(0, 30));
        setLayout(new GridLayout());
    }
}
