package com.garderel.eqwave;

import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.wave.SiteProps;
import com.garderel.wavegui.FilterPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is a Dialog for the set up of the STA/LTA Properties.
 */

public class StaLtaPropPanel extends JDialog
implements ActionListener
{
    /** STA. */
    NumTextField _staField = new NumTextField(2.0, 5, 2);
    /** LTA. */
    NumTextField _ltaField = new NumTextField(20.0, 5, 2);
    /** Threshold. */
    NumTextField _thresholdField = new NumTextField(3.0, 5, 2);
    /** The Filter Panel. */
    FilterPanel _filterPanel = new FilterPanel();
    /** The Width of the Field boxes. */
    static final int FIELDWIDTH = 5;
    /** Apply button. */
    private JButton _applyButton = new JButton("Apply");
    /** Close Button. */
    private JButton _closeButton = new JButton("Close");

    /** The properties contain the Filter and SLTA values. */
    private SiteProps _props;

    /** The frame that called us. */
    WaveFrame  _waveFrame = null;

    /**
     * Constructor.
     * @param owner the owning frame.
     * @param props the SLT Object to fill.
     */
    public StaLtaPropPanel(WaveFrame owner, SiteProps props)
    {
        // Modal, so the owner frame is blocked until the dialog is disposed.
        super(owner, "STA/LTA Setup", true);

        _props = props;
        _waveFrame =  owner;


        // If loading or reading the properties fails, the error is only printed. The fields keep
        // their initial values (STA 2.0, LTA 20.0, threshold 3.0) and the dialog is still built.
        try
        {
            _props.load();
            setValues();
        } catch(Exception e)
        {
            System.out.println(e.toString());
        }

        construct();

        // Must follow construct so the dialog is sized to the laid-out rows.
        pack();
    }

    /**
     * Sets the Sta.
     * @param d the Sta.
     */
    public void setSta(float d)
    {
        _staField.setValue(d);
    }
    /**
     * Sets the Lta.
     * @param d the Lta.
     */
    public void setLta(float d)
    {
        _ltaField.setValue(d);
    }
    /**
     * Sets the Threshold.
     * @param d the Threshold.
     */
    public void setThreshold(float d)
    {
        _thresholdField.setValue(d);
    }

    /**
     * Sets the High Filter Frequency.
     * @param f the High Filter Freq.
     */
    public void setHighFilterFreq(float f)
    {
        _filterPanel.setHighFreq(f);
    }

    /**
     * Sets the Low Filter Frequency.
     * @param f the Low Filter Freq.
     */
    public void setLowFilterFreq(float f)
    {
        _filterPanel.setLowFreq(f);
    }

    /**
     * @return the Sta.
     */
    public float getSta()
    {
        return _staField.getFloat();
    }
    /**
     * @return the Lta.
     */
    public float getLta()
    {
        return _ltaField.getFloat();
    }
    /**
     * @return the Threshold.
     */
    public float getThreshold()
    {
        return _thresholdField.getFloat();
    }

    /**
     * @return the Low Filter Frequency.
     */
    public float getLowFilterFreq()
    {
        return _filterPanel.getLowFreq();
    }

    /** Puts the values in the properties into the form fields. */
    public final void setValues()
    {
        // Final because the constructor calls it; an override would run before a subclass's fields
        // were set.
        setSta(_props.getSta());
        setLta(_props.getLta());
        setThreshold(_props.getThreshold());
        setHighFilterFreq(_props.getTriggerHighFilterFreq());
        setLowFilterFreq(_props.getTriggerLowFilterFreq());
    }
    /** Takes values from the form fields and puts them in the properties. */
    public void getValues()
    {
        // Copies every field into the properties but does not store them; actionPerformed stores
        // them afterwards.
        _props.setSta(getSta());
        _props.setLta(getLta());
        _props.setThreshold(getThreshold());
        _props.setHighFilterFreq(_filterPanel.getHighFreq());
        _props.setLowFilterFreq(_filterPanel.getLowFreq());

    }

    /** Sets up the layout and other constructable things. */
    final void construct()
    {
        JPanel fieldsPanel = new JPanel();
        BoxLayout fieldsBox = new BoxLayout(fieldsPanel, BoxLayout.Y_AXIS);
        fieldsPanel.setLayout(fieldsBox);

        // The "Threshold" label is measured because it is the longest one. Giving every label that
        // size lines the fields up in one column.
        JLabel l = new JLabel("Threshold");
        Dimension d = l.getPreferredSize();
        // Every field holder gets the filter panel's width and a text field's height plus 4, so
        // all rows are the same size.
        Dimension d2 = _filterPanel.getPreferredSize();
        d2.height = _staField.getPreferredSize().height + 4;
        l = new JLabel("STA",JLabel.LEFT );
        l.setPreferredSize(d);
        JPanel p = new JPanel();
        p.add(_staField);
        p.setPreferredSize(d2);

        JPanel duo = new JPanel(); // FlowLayout()
        duo.add(l);
        duo.add(p);
        fieldsPanel.add(duo);

        l = new JLabel("LTA",JLabel.LEFT );
        l.setPreferredSize(d);
        p = new JPanel();
        p.add(_ltaField);
        p.setPreferredSize(d2);
        duo = new JPanel(); // FlowLayout()
        duo.add(l);
        duo.add(p);
        fieldsPanel.add(duo);

        l = new JLabel("Threshold",JLabel.LEFT );
        l.setPreferredSize(d);
        p = new JPanel();
        p.add(_thresholdField);
        p.setPreferredSize(d2);
        duo = new JPanel(); // FlowLayout()
        duo.add(l);
        duo.add(p);
        fieldsPanel.add(duo);

        l = new JLabel("Filter",JLabel.LEFT );
        l.setPreferredSize(d);
        p = new JPanel();
        p.add(_filterPanel);
        p.setPreferredSize(d2);
        duo = new JPanel(); // FlowLayout()
        duo.add(l);
        duo.add(p);
        fieldsPanel.add(duo);

        fieldsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JPanel buttonsPanel = new JPanel();

        buttonsPanel.add(_applyButton);
        _applyButton.addActionListener(this);
        _closeButton.addActionListener(this);
        buttonsPanel.add(_closeButton);

        BoxLayout box = new BoxLayout(getContentPane(), BoxLayout.Y_AXIS);
        getContentPane().setLayout(box);
        getContentPane().add(fieldsPanel);
        getContentPane().add(buttonsPanel);
    }

    /** {@inheritDoc}. */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == _applyButton)
        {
            try
            {
                // Fields are copied into the properties before store, so the saved file holds the
                // edited values. refreshSTALTA runs only after a successful store, and any failure
                // skips the remaining steps and leaves the dialog open.
                getValues();
                _props.store();
                _waveFrame.refreshSTALTA();
            } catch(Exception err)
            {
                System.out.println(e.toString() + "  " + err.getMessage());
            }
        }
        if(e.getSource() == _closeButton)
        {
            // Close does not apply anything, so edits made since the last Apply are dropped.
            dispose();
        }
    }
}
