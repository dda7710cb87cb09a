/*
 * A non-modal dialog that fills one read-only, word-wrapped text area inside a scroll pane. The
 * area is filled only in setVisible(true), just before the dialog appears, so the file is reread
 * on each showing and no open file is held. Closing hides the same instance, which can be shown
 * again.
 */
package com.garderel.gui;

import com.garderel.util.FileUtil;
import com.garderel.util.PropertyFile;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Version History: the owner's title (program and version), then the history that the Kelunji
 * Hub writes to settings/khhistory, read again each time the dialog is shown.
 */
public class VersionDialog extends JDialog {

    public static final String HISTORY_PATH = PropertyFile.STREAMS_DIR + "settings" + PropertyFile.SEP + "khhistory";

    private final JTextArea _text = new JTextArea(24, 60);

    public VersionDialog(Frame owner) {
        super(owner, "Version History", false);
        _text.setEditable(false);
        _text.setLineWrap(true);
        _text.setWrapStyleWord(true);
        getContentPane().add(new JScrollPane(_text), BorderLayout.CENTER);
        // Hiding rather than disposing keeps this one dialog for later showings.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
    }

    @Override
    public void setVisible(boolean b) {
        if (b) {
            String history;
            try {
                history = FileUtil.readFile(HISTORY_PATH);
            } catch (IOException ex) {
                // A missing or unreadable file gives a line naming the path in place of the
                // history.
                history = "No Kelunji Hub history in " + HISTORY_PATH;
            }
            // The title line and a blank line come first only when the owner is a Frame.
            _text.setText(getOwner() instanceof Frame ? ((Frame) getOwner()).getTitle() + "\n\n" + history : history);
            // Moves the caret to the start so the scroll pane shows the top of the text.
            _text.setCaretPosition(0);
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(b);
    }
}
