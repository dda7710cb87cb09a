package com.garderel.streams;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The alert history (Display menu, Show Alerts): one shared modeless window whose text follows
 * each new alert while it is open.
 */
public class MsgHistoryDialog extends JDialog {

    private static MsgHistoryDialog _dialog = null;
    private final JTextArea _text = new JTextArea(20, 60);

    private MsgHistoryDialog(Window owner) {
        super(owner, "Alerts", ModalityType.MODELESS);
        _text.setEditable(false);
        getContentPane().add(new JScrollPane(_text), BorderLayout.CENTER);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
    }

    private void setMsg(String history) {
        _text.setText(history);
        _text.setCaretPosition(history.length());
    }

    public static void show(Component parent, String history) {
        if (_dialog == null) {
            _dialog = new MsgHistoryDialog(parent instanceof Window ? (Window) parent
                    : SwingUtilities.getWindowAncestor(parent));
            _dialog.setLocationRelativeTo(parent);
        }
        _dialog.setMsg(history);
        _dialog.setVisible(true);
    }

    /** refreshes the text if the window is open */
    public static void updateMsg(String history) {
        final MsgHistoryDialog d = _dialog;
        if (d != null && d.isVisible()) {
            SwingUtilities.invokeLater(() -> d.setMsg(history));
        }
    }
}
