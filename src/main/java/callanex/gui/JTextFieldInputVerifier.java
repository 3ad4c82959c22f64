/*
 * Checks a field by handing its text to the parameter. On success the field shows the parameter's
 * text, tooltip and the line colour, and the method returns true. Any exception instead turns the
 * field red, sets a tooltip built from that exception and returns false.
 */
package callanex.gui;

import java.awt.Color;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import callanex.core.StationParameter;

public class JTextFieldInputVerifier extends InputVerifier {

    private final Color alarmbg = new Color(255, 102, 102);

    private final Color lineBackground;

    private final JTextField jTextField;
    private final StationParameter p;

    /**
     * Captures the field's background at construction time as the colour to restore.
     */
    public JTextFieldInputVerifier(JTextField jTextField, StationParameter p) {
        this(jTextField, p, jTextField.getBackground());
    }

    public JTextFieldInputVerifier(JTextField jTextField, StationParameter p, Color lineBackground) {
        this.jTextField = jTextField;
        this.p = p;
        this.lineBackground = lineBackground;

    }

    @Override
    public boolean verify(JComponent input) {

        try {
            String cText = ((JTextComponent) input).getText();
            String pText = p.toString();

            // Apply the value only when the text has changed
            if (cText == null || pText == null || !cText.equals(pText)) {
                p.setValue(cText);
                jTextField.setText(p.toString());
            }

            jTextField.setToolTipText(p.commentItPlease(p));
            jTextField.setBackground(lineBackground);
            jTextField.setForeground(Color.BLACK);
            return true;

        } catch (Exception e) {
            String msg = p.commentItPlease(e);
            jTextField.setToolTipText(msg);
            jTextField.setBackground(alarmbg);
            jTextField.setForeground(Color.WHITE);
            return false;
        }


    }

}
