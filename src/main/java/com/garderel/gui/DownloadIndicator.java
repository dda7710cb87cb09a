package com.garderel.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A widget that displays download progress as a filled arc with a count label.
 */
@SuppressWarnings({"serial","FieldCanBeLocal", "MagicNumber"})
public class DownloadIndicator extends JPanel {

    private int _total;
    private int _current;
    private int _divider; // could be 1, 1024, or 1048576
    private String _units;
    private int _diameter; // determined by size of this widget
    private int _xx; // x offset of image upper left corner

    private final Color _fillColor = new Color(0xF4, 0x7F, 0x20); // orange F47F20
    private final Color _edgeColor = Color.orange.darker();
    private final Stroke _edgeStroke = new BasicStroke(1f);

    /**
     * Creates new form DownloadIndicator
     */
    public DownloadIndicator() {
        // Total and current start at 1, so toString is empty until the size is known.
        this._total = 1;
        this._current = 1;
        this._divider = 1;
        this._units = "";
        initComponents();
    }

    /**
     * Set amount of bytes expected.
     *
     * @param total the total byte count.
     */
    public void setTotal(int total) {
        if (_total != total) {
            _total = total;
            // Units keep the shown number at 10 or more, e.g. 15000000 bytes shows as 14M and
            // 20000 as 19K.
            if (total >= 10 * 1048576) {
                _divider = 1048576;
                _units = "M";
            } else if (total >= 10 * 1024) {
                _divider = 1024;
                _units = "K";
            } else {
                _divider = 1;
                _units = "";
            }
            _progressLabel.setText(" "); // need this so size calcs for a circle will work...

            // The circle fits the space above the label and the width, less 9 pixels. It is
            // centred and only recomputed when the total changes.
            _diameter = Math.min(_progressLabel.getY(), this.getWidth()) - 9;
            _xx = (this.getWidth() - _diameter) / 2;
        }
    }

    /**
     * Set amount of bytes that have been received.
     *
     * @param current the amount of bytes read.
     */
    public void setCurrent(int current) {
        _current = current;
        _progressLabel.setText(this.toString());
        this.repaint();
    }

    /**
     * Increment the amount of bytes received.
     *
     * @param amount the number of bytes received since the last report.
     */
    public void add(int amount) {
        _current += amount;
        _progressLabel.setText(this.toString());
        this.repaint();
    }

    /**
     * Report as M, K, or raw.
     *
     * @return get download count
     */
    @Override
    public String toString() {
        String s;
        if (_diameter > 0 && _total > 0) {
            int c = _current / _divider;
            int t = _total / _divider;

            // Overshoot is capped, so 1200 of 1000 reads 1000/1000.
            if (c > t) {
                c = t;
            }

            s = c + "/" + t + _units;
        } else {
            s = "";
        }
        return s;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (_diameter > 0 && _total > 0) {
            g2.setColor(_fillColor);
            // Long arithmetic avoids int overflow above about 5965232 bytes. Negative means
            // clockwise from 12 o'clock, e.g. 250 of 1000 gives -90, a quarter.
            int angl = (int) (-(_current * 360L) / _total);

            g2.fillArc(_xx, 3, _diameter, _diameter, 90, angl);

            g2.setColor(_edgeColor);
            g2.setStroke(_edgeStroke);
            g2.drawArc(_xx, 3, _diameter, _diameter, 90, angl);
        } else {
            // With no size or total, only the background is drawn.
            g2.setColor(this.getBackground());
            g2.fillRect(0, 0, this.getWidth(), this.getHeight());
        }
    }

    public void clear() {
        // A total of 0 blanks both the text and the arc. The current count is kept.
        setTotal(0);
        repaint();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        _progressLabel = new JLabel();

        setPreferredSize(new Dimension(120, 120));

        _progressLabel.setFont(new Font("Dialog", 0, 10));
        _progressLabel.setHorizontalAlignment(0);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(_progressLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 40, Short.MAX_VALUE)
                        .addComponent(_progressLabel))
        );
    }// </editor-fold>

    /**
     * Set the text in the visible center of the widget. It's a JLabel.
     *
     * @param txt Any old thing
     */
    public void setText(String txt) {
        _progressLabel.setText(txt);
    }

    private JLabel _progressLabel;
    // End of variables declaration
}
