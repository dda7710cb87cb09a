/*
 * Offers a combo box of filter presets and a filter button, and reports both to the listener
 * passed in. The preset names and the HIPASS and LOPASS arrays are read by the same index, so
 * getHighPass and getLowPass turn the current selection into corner frequencies. The panel also
 * listens to its own controls so it can move focus off the combo box, and it binds the G key to
 * the filter button's action.
 */
package com.garderel.streams;

import com.garderel.gui.ButtonKeyBinding;
import com.garderel.gui.FlatComboBox;
import com.garderel.gui.MultiResolutionIcon;
import com.garderel.gui.ResizableButton;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class LSFilterPanel
    extends JPanel
    implements ActionListener
{
    public static Font FONT = new Font("SansSerif", Font.BOLD, 32);
    /**
     * Index-aligned with HIPASS and LOPASS. A new preset needs values at the same position in both
     * arrays.
     */
    public static final String[] FILTERSTRS =
        new String[]
        {"No Filter", "< 1 Hz", "0.1 - 5 Hz", "1 - 20 Hz", "2 - 30 Hz", "0.1 - 35Hz", "> 1 Hz", "> 5 Hz"};
    /**
     * Lower corners in Hz by preset index; 0 for "No Filter" and "< 1 Hz".
     */
    public static final float[] HIPASS =
        new float[] {0, 0, 0.1f, 1.0f, 2.0f, 0.1f, 1.0f, 5.0f};
    /**
     * Upper corners by preset index. For example, index 2 gives 0.1 and 5, and index 6 pairs 1.0
     * with 999999.
     */
    public static final float[] LOPASS =
        new float[] {0, 1, 5, 20, 30, 35, 999999, 999999};

    FlatComboBox _filterCombo = new FlatComboBox(FILTERSTRS);
    ActionListener _actionListener;
    JButton _filterButton;

    private final ImageIcon FILTER_ICON = new MultiResolutionIcon(
            "/com/garderel/streams/graphics/filter.png", 60);

    public LSFilterPanel(ActionListener listener)
    {
        _actionListener = listener;
        init();
    }

    public final void init()
    {
        // Controls are laid out left to right with a 4-pixel gap and no vertical gap.
        setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));
        _filterCombo.setFont(FONT);
        _filterCombo.setBigFont(FONT);
        _filterCombo.setForeground(new Color(0x31, 0x7e, 0xf6));
        // The outside listener hears combo selections directly. Only the button also has this
        // panel registered, in makeButton().
        _filterCombo.addActionListener(_actionListener);
        add(_filterCombo);
        makeButtons();
        add(_filterButton);
    }

    public void setFilterIndex(int idx)
    {
        // Out-of-range indexes fall back to 0, so -1 or 8 selects "No Filter".
        if (idx < 0 || idx >= _filterCombo.getItemCount())
        {
            idx = 0;
        }
        _filterCombo.setSelectedIndex(idx);
    }

    public int getFilterIndex()
    {
        return _filterCombo.getSelectedIndex();
    }

    public float getHighPass()
    {
        int idx = getFilterIndex();
        // Reads the array at the combo's selected index, so the result always matches the visible
        // preset.
        return HIPASS[idx];
    }

    public float getLowPass()
    {
        int idx = getFilterIndex();
        return LOPASS[idx];
    }

    public JComboBox getFilterCombo()
    {
        return _filterCombo;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Moves keyboard focus off the combo box after the filter button fires.
        _filterCombo.transferFocus();  // do this after any action is processed
    }

    private void makeButtons()
    {
        _filterButton = makeButton(FILTER_ICON, 1.5f);
        _filterButton.setToolTipText("Filter All (G)");
        // The G key triggers the "filterAll0" action whenever the button's window has focus, even
        // if the button itself is not focused.
        _filterButton.getActionMap().put("filterAll0", new ButtonKeyBinding("filterAll0"));
        _filterButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke("G"), "filterAll0");
    }

    private JButton makeButton(ImageIcon icon, float brightness)
    {
        JButton b = new JButton(icon);
        // The selected icon is a copy of the normal icon brightened by the given factor (1.5 for
        // the filter button).
        ImageIcon brightico = ResizableButton.brighterIcon(icon, brightness);
        b.setSelectedIcon(brightico);
        b.setMargin(new Insets(0, 0, 0, 0));
        b.setBorder(null);
        b.setContentAreaFilled(false);
        // Adds the button to this panel and registers both the outside listener and this panel on
        // it.
        add(b);
        b.addActionListener(_actionListener);
        b.addActionListener(this);
        return b;
    }

    public JButton getFilterButton() {return _filterButton;};
}
