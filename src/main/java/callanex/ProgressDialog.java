/*
 * Lets a transfer running on another thread show a 0..100 percentage and poll whether the user
 * cancelled. The dialog never stops the work itself, so the worker must check isStopped().
 */
package callanex;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import callanex.core.ProgressController;

/**
 * Shows the progress of a radio transfer. The worker thread updates it; the cancel button stops
 * the transfer.
 */
public class ProgressDialog extends JDialog implements ProgressController {

    private final JProgressBar jProgressBar = new JProgressBar(0, 100);
    /**
     * Volatile because the button sets it on the event thread while the worker thread reads it.
     */
    private volatile boolean stopped = false;

    public ProgressDialog(Frame parent, boolean modal) {
        super(parent, "Обмен с радиостанцией", modal);

        jProgressBar.setStringPainted(true);
        jProgressBar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JButton cancelJButton = new JButton("Отмена");
        cancelJButton.addActionListener(e -> stopped = true);

        add(jProgressBar, BorderLayout.CENTER);
        add(cancelJButton, BorderLayout.SOUTH);
        setSize(300, 110);
    }

    @Override
    public void updateProgress(final int progress) {
        // Swing components should be changed only on the event thread, so the value is posted
        // there instead of being set from the worker's thread.
        SwingUtilities.invokeLater(() -> jProgressBar.setValue(progress));
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }
}
