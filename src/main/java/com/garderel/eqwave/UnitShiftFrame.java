/*
 * Shows the three methods as radio buttons next to a seconds spinner. init loads the controls from
 * EqWaveProps and keeps the panel and props that Apply writes to, so Apply needs init to have run
 * first. Close hides the frame, as does the window's close box, so the same frame can be shown and
 * given init again.
 */
package com.garderel.eqwave;

import com.garderel.wave.Channel;
import com.garderel.wavegui.SiteDataSetPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Unit Shift settings: how waves are turned into other units (displacement, velocity,
 * acceleration) for display, and the length in seconds of the zero-offset window. Apply stores
 * them in the props and applies them to the wave panel.
 */
public class UnitShiftFrame extends JFrame implements ActionListener {

    private final JRadioButton _simple = new JRadioButton("Simple (differentiate / integrate sample by sample)");
    private final JRadioButton _fourier = new JRadioButton("Fourier (in the frequency domain)");
    private final JRadioButton _integrate = new JRadioButton("Integrate (running integration)");
    /**
     * Starts at 1500 s and ranges from 1 to 100000 in steps of 10; init replaces the start value
     * with the stored one.
     */
    private final JSpinner _secs = new JSpinner(new SpinnerNumberModel(1500, 1, 100000, 10));
    private final JButton _apply = new JButton("Apply");
    private final JButton _close = new JButton("Close");
    /**
     * May be null, and then Apply only stores the settings in the props.
     */
    private SiteDataSetPanel _panel;
    private EqWaveProps _props;

    public UnitShiftFrame() {
        super("Unit Shift Settings");
        // Grouping makes the three methods exclusive.
        ButtonGroup group = new ButtonGroup();
        JPanel methods = new JPanel(new GridLayout(0, 1));
        methods.setBorder(BorderFactory.createTitledBorder("Method"));
        for (JRadioButton b : new JRadioButton[] {_simple, _fourier, _integrate}) {
            group.add(b);
            methods.add(b);
        }
        JPanel secs = new JPanel(new FlowLayout(FlowLayout.LEFT));
        secs.add(new JLabel("Zero-offset window (seconds):"));
        secs.add(_secs);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(_close);
        buttons.add(_apply);
        _apply.addActionListener(this);
        _close.addActionListener(this);
        getContentPane().add(methods, BorderLayout.NORTH);
        getContentPane().add(secs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        pack();
    }

    public void init(SiteDataSetPanel panel, EqWaveProps props) {
        _panel = panel;
        _props = props;
        int method = props.getUnitShiftMethod();
        _simple.setSelected(method == Channel.SIMPLE_SHIFT);
        _fourier.setSelected(method == Channel.FOURIER_SHIFT);
        _integrate.setSelected(method == Channel.INTEGRATE_SHIFT);
        _secs.setValue(props.getUnitShiftSecs());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == _apply) {
            // Any state with neither Simple nor Integrate selected is taken as Fourier.
            int method = _simple.isSelected() ? Channel.SIMPLE_SHIFT
                    : _integrate.isSelected() ? Channel.INTEGRATE_SHIFT : Channel.FOURIER_SHIFT;
            // The model was built with int arguments, so its values come back as Integers.
            int secs = (Integer) _secs.getValue();
            // The props get the settings whether or not a panel is attached.
            _props.setUnitShiftMethod(method);
            _props.setUnitShiftSecs(secs);
            if (_panel != null) {
                // The panel gets the new mode before setWaveDisplayParams and repaint, so the
                // redraw uses it.
                _panel.setUnitShiftMode(method, secs);
                _panel.setWaveDisplayParams();
                _panel.repaint();
            }
        } else {
            // Any other source, which is Close, just hides the frame; changes are kept only if
            // Apply was pressed.
            setVisible(false);
        }
    }
}
