package com.garderel.gui;

import com.garderel.util.TextDisplayer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Implements a display panel with a scroll bar
 *
 */
@SuppressWarnings({"FieldCanBeLocal", "StringTokenizerDelimiter"})
public class DisplayPanel extends JPanel implements TextDisplayer{
    // The panel sits inside this scroll pane. Add getScrollPane() to a container, not the panel
    // itself.
    private JScrollPane fScrollPane = new JScrollPane(this);

    static final Font fPlainFont = new Font("Courier", 0, 12);
    static final Font fBoldFont = new Font("Courier", 1, 12);
    private int fNumLines = 300;
    Color fCurrentColor = Color.black;
    /** create a new display panel */
    public DisplayPanel() {

        // A fixed grid of 300 rows, with 20 blank labels as padding at the top.
        setLayout(new GridLayout(fNumLines, 1));
        this.setBackground (Color.white);

        for (int i = 0; i < 20; i++) {
            add(new JLabel (" ") );
        }

        fScrollPane.getVerticalScrollBar().setUnitIncrement (12);
        fScrollPane.getHorizontalScrollBar().setUnitIncrement (6);
    }

    /** Displays a text message */
    public void displayText (String text) {
        addLine(text);
    }
    /** Displays an alert message */
    public void displayAlert (String text1, String text2) {
        addBoldLine(text1 + "  " + text2);
    }
    /** Adds a line to panel */
    public void addLine(String str) {   addLine(str, fPlainFont); }
    public void addBoldLine(String str) {   addLine(str, fBoldFont); }

    public void addLine(String str, Font font) {

        // Every token but the last recurses. The last is added here, and a string that is empty or
        // only separators adds a blank line.
        StringTokenizer toker = new StringTokenizer(str, "\n\r\f");

        while (toker.countTokens() > 1) {

            String aStr = toker.nextToken();
            addLine( aStr, font );
        }

        str = toker.hasMoreTokens() ? toker.nextToken() : "";

        JLabel lab = new JLabel("  " + str);
        lab.setFont(font);
        lab.setSize(getSize().width, 16);
        lab.setForeground( fCurrentColor) ;
        add(lab);

        // Once the count reaches 300, the oldest label goes, so the grid never overflows.
        if (getComponentCount() >= fNumLines) {
            remove(0);
        }
        // Lays out first so that the new label has real bounds to scroll to.
        validate();

        Rectangle bounds = lab.getBounds();
        scrollRectToVisible(bounds);
        validate();
    }

    /** set the text color */
    public void setColor (Color col) {
        fCurrentColor = col;
    }

    /** returns the scroll pane associated with this display panel.
     * the display panel does not have a scroll bar. */
    public JScrollPane getScrollPane() {
        return fScrollPane;
    }

}
