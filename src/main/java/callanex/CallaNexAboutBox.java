/*
 * Builds a modal dialog over the given frame with a bold name at the top, one line of text in the
 * middle and a close button at the bottom; pack() sizes the dialog to fit these three components.
 */
package callanex;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CallaNexAboutBox extends JDialog {

    public CallaNexAboutBox(Frame parent) {
        super(parent, "О программе", true);

        JLabel nameJLabel = new JLabel("CallaNex", SwingConstants.CENTER);
        nameJLabel.setFont(nameJLabel.getFont().deriveFont(Font.BOLD, 18f));
        nameJLabel.setBorder(BorderFactory.createEmptyBorder(20, 40, 10, 40));
        JLabel textJLabel = new JLabel("Программирование радиостанций F25H и F24K", SwingConstants.CENTER);

        JButton closeJButton = new JButton("Закрыть");
        closeJButton.addActionListener(e -> dispose());
        // Making the close button the root pane's default button lets Enter close the dialog as
        // well as a click.
        getRootPane().setDefaultButton(closeJButton);

        add(nameJLabel, BorderLayout.NORTH);
        add(textJLabel, BorderLayout.CENTER);
        add(closeJButton, BorderLayout.SOUTH);
        pack();
    }
}
