/*
 * Shows one parameter as a label with its name and a text field with its value, each taking half
 * of a row 30 pixels high. The field's verifier restores the field's own default background.
 * Gaining focus reports this single parameter to the clipboard.
 */
package callanex.gui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callanex.core.ClipBoard;
import callanex.core.StationParameter;

public class MainSettingsLinePanel extends JPanel {

    private final JTextField jTextField;
    private final JLabel jLabel;

    public MainSettingsLinePanel(final StationParameter p) {

        // Sets the grid before the label and field are added, so each takes one cell.
        initComponents();

        jTextField = new JTextField(p.toString());
        jTextField.setToolTipText(p.commentItPlease(p));
        // The two-argument verifier keeps the field's current background as the colour to restore.
        jTextField.setInputVerifier(new JTextFieldInputVerifier(jTextField, p));

        String suggest[] = p.getSuggest();
        if (suggest != null) {
            jTextField.addMouseListener(new SuggestMouseListener(jTextField, suggest));
        }

        jTextField.setEditable(p.isSuggestEditable());

        p.attach(jTextField);

        jTextField.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent fe) {
                ClipBoard.getInstance().parameterSelected(p);
            }

            @Override
            public void focusLost(FocusEvent fe) {

            }

        });

        // The label is added first, so it occupies the left cell.
        jLabel = new JLabel(p.getName() + ":");
        add(jLabel);
        add(jTextField);

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        setMaximumSize(new java.awt.Dimension(32767, 30));
        setMinimumSize(new java.awt.Dimension(0, 30));
        setPreferredSize(new java.awt.Dimension(400, 30));
        setLayout(new GridLayout());
    }

}
