/*
 * Draws a flat combo box of strings by installing its own UI delegate, which supplies a borderless
 * triangle arrow button, and a renderer that centers items. The outer box forwards background,
 * foreground and mouse listeners to that arrow button, reaching it through the UI delegate. Rows
 * of the open popup use a larger font and a darker background for unselected rows, while the
 * closed box shows its value on the plain background.
 */
package com.garderel.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * A flat style combo box
 *
 */
@SuppressWarnings({"unused"})
public class FlatComboBox extends JComboBox<String> {

    protected Font _bigFont = new Font(Font.SANS_SERIF, Font.BOLD, 20);
    // Stays null while the superclass constructor runs, since field initializers and the
    // constructor body run after it; the overrides below check for that.
    protected FlatComboUI _fui = null;

    public FlatComboBox(String[] items) {
        super(items);
        _fui = new FlatComboUI();
        this.setUI(_fui);
        this.setRenderer(new FlatRenderer(this));
    }

    /**
     * you can change the font of the items in the open popup
     *
     * @param f the font to use
     */
    public void setBigFont(Font f) {
        _bigFont = f;
    }

    /**
     * @return Can return null
     */
    public JButton getArrowButton() {
        // No UI yet means no arrow button, so callers must handle null.
        if (_fui == null) {
            return null;
        }
        return _fui.getArrowButton();
    }

    @Override
    public void setBackground(Color c) {
        super.setBackground(c);
        if (_fui != null) {
            _fui.setBackground(c);
        }
    }

    @Override
    public void setForeground(Color c) {
        super.setForeground(c);
        if (getArrowButton() != null) {
            getArrowButton().setForeground(c);
        }
    }

    @Override
    public synchronized void addMouseListener(MouseListener l) {
        // The arrow button is a separate component, so a listener on the box alone would not
        // receive events over the arrow.
        super.addMouseListener(l);
        if (getArrowButton() != null) {
            getArrowButton().addMouseListener(l);
        }
    }

    @Override
    public synchronized void removeMouseListener(MouseListener l) {
        super.removeMouseListener(l);
        if (getArrowButton() != null) {
            getArrowButton().removeMouseListener(l);
        }
    }

    public class FlatComboUI extends BasicComboBoxUI {

        @Override
        protected JButton createArrowButton() {
            FlatArrowButton b = new FlatArrowButton();
            b.setName("ComboBox.arrowButton");
            // The new button takes the combo's colors at creation; later color changes reach it
            // through the outer class's overrides.
            b.setBackground(comboBox.getBackground());
            b.setForeground(comboBox.getForeground());
            b.setBorderPainted(false);
            return b;
        }

        public JButton getArrowButton() {
            if (arrowButton != null) {
                arrowButton.setBorderPainted(false);
            }
            return arrowButton;
        }

        public void setBackground(Color c) {
            if (arrowButton != null) {
                arrowButton.setBackground(c);
            }
        }
    }

    public class FlatRenderer extends JLabel implements ListCellRenderer<String> {

        Color _selectedBack = UIManager.getDefaults().getColor("List.selectionBackground");
        FlatComboBox _combo = null;

        public FlatRenderer(FlatComboBox combo) {
            _combo = combo;
        }

        @Override
        public Component getListCellRendererComponent(
                JList list,
                String value, // value to display
                int index,   // cell index
                boolean isSelected, // is the cell selected
                boolean cellHasFocus) // does the cell have focus
        {
            setText(value);
            setOpaque(true);

            Color comboFore = _combo.getForeground();
            Color comboBack = _combo.getBackground();
            setForeground(comboFore);

            // Index -1 is the closed box's own display; only rows of the open popup get the big
            // font, with the selected row on the box background and the others darker.
            if (index >= 0 && _combo.isPopupVisible()) {
                if (isSelected) {
                    setBackground(comboBack);
                } else {
                    setBackground(comboBack.darker());
                }
                setFont(_bigFont);
            } else {
                setBackground(comboBack);
            }

            setHorizontalAlignment(CENTER);
            return this;
        }
    }

    public class FlatArrowButton extends BasicArrowButton {

        /**
         * Triangle color; replaced by setForeground, which createArrowButton calls with the
         * combo's foreground.
         */
        private Color _fg = Color.CYAN;

        public FlatArrowButton() {
            super(javax.swing.SwingConstants.SOUTH);
        }

        public FlatArrowButton(int direction, Color background, Color shadow, Color darkShadow, Color highlight) {
            super(direction, background, shadow, darkShadow, highlight);
        }

        @Override
        public void setForeground(Color c) {
            super.setForeground(c);
            _fg = c;
        }

        @Override
        public void paint(Graphics g) {
            int w = getSize().width;
            int h = getSize().height;
            Color origColor = g.getColor();
            boolean isPressed = getModel().isPressed();
            boolean isEnabled = isEnabled();

            Color bg = getBackground();
            if (isPressed) {
                g.setColor(bg.darker());
            } else {
                g.setColor(bg);
            }

            g.fillRect(0, 0, w, h);

            // Too small for a triangle: only the background is filled and the caller's color is
            // restored.
            if (h < 5 || w < 5) {
                g.setColor(origColor);
                return;
            }

            g.setColor(_fg);

            // The triangle side is a third of the smaller dimension after a 2-pixel margin on each
            // side, and at least 2: for 20x30, min(26/3, 16/3) = 5, drawn at (7, 12).
            int size = Math.min((h - 4) / 3, (w - 4) / 3);
            size = Math.max(size, 2);

            paintTriangle(g, (w - size) / 2, (h - size) / 2, size, direction, isEnabled);

            g.setColor(origColor);
        }
    }
}
