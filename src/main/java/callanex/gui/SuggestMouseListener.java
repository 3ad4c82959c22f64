/*
 * When the text field gets a click with a click count above one, a single SuggestList is created
 * on first need and shown for that field with the fixed suggestion array. Every other mouse event
 * is ignored.
 */
package callanex.gui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;

public class SuggestMouseListener implements MouseListener {
    
    private final JTextField jTextField;
    private final String[] suggest;
    
    /**
     * Built on the first multi-click and reused for each later one.
     */
    private SuggestList suggestList = null;
    
    public SuggestMouseListener(JTextField jTextField, String[] suggest) {
        this.jTextField = jTextField;
        this.suggest = suggest;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() > 1) {
            if (suggestList == null) {
                suggestList = new SuggestList();
            }
            suggestList.show(jTextField, suggest);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
