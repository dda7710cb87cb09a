/*
 * A row of toggle buttons for the live display length (60, 15, 5, 2 or 1 minutes), held in a
 * ButtonGroup so that at most one is selected. Selecting a button parses its label into _minutes,
 * saves the value to the live properties and passes it to the frame. The frame constructor selects
 * the saved value through loadProps, which runs the same listener, so the frame hears the stored
 * length at startup. The no-argument constructor leaves _frame null, so setFrame must come before
 * any button is selected.
 */
package com.garderel.streams;

import com.garderel.gui.MultiResolutionIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class LiveControlPanel extends JPanel implements ActionListener {
    
    private StreamsFrame _frame = null;
    /**
     * The order matches the buttons left to right; setMinuteItem's fallback depends on index 1
     * being 15.
     */
    private static final Integer[] MINUTES = new Integer[]{60,15,5,2,1};
    /**
     * Stays 2 until a button is selected, even if the stored value was different.
     */
    private int _minutes = 2;
    JLabel _minutesLabel = new JLabel("Minutes");
    private final JPanel _minutesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    private final JToggleButton[] _minuteButtons = new JToggleButton[MINUTES.length];
    private final ButtonGroup _minuteGroup = new ButtonGroup();
    private final ImageIcon _whiteIcon = new MultiResolutionIcon("/com/garderel/streams/graphics/white.png",60);
    private final ImageIcon _greyIcon = new MultiResolutionIcon("/com/garderel/streams/graphics/grey.png",60);
    
    public static Font FONT = new Font("SansSerif", Font.BOLD, 32);

    public LiveControlPanel() {
        initComponents();
    }

    public LiveControlPanel(StreamsFrame frame) {
        this();
        _frame = frame; 
        loadProps();
    }

    private void initComponents() {
        Dimension d = null;
        for (int i=0; i<MINUTES.length; i++) {
            // The label is the number itself, which the listener parses back into minutes.
            JToggleButton btn = new JToggleButton(MINUTES[i]+"");
            btn.setForeground(Color.gray);
            btn.setSelectedIcon(_whiteIcon);
            btn.setIcon(_greyIcon);
            btn.setHorizontalTextPosition(JLabel.CENTER);
            btn.setVerticalTextPosition(JLabel.CENTER);
            btn.setBorder(null);
            btn.setMargin(new Insets(2,2,2,2));
            btn.setContentAreaFilled(false);
            btn.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    JToggleButton tb = (JToggleButton) e.getSource();
                    // The selected button's text turns black, and the button losing selection in
                    // the group turns gray.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        tb.setForeground(Color.black);
                        try {
                            _minutes = Integer.parseInt(tb.getText());
                        } catch (NumberFormatException nfe) {
                            System.out.println("Why? "+tb.getText());
                        }
                        storeProps();
                        _frame.setDisplayMinutes(_minutes);
                    } else {
                        tb.setForeground(Color.gray);
                    }
                }
            });
            
            btn.setFont(FONT);
            // Every button gets the preferred size of the first, the one labelled 60, so all
            // buttons are the same size.
            if (i==0) {
                d = btn.getPreferredSize();
            } else {
                btn.setPreferredSize(d);
            }
            _minutesPanel.add(btn);
            _minuteGroup.add(btn);
            _minuteButtons[i] = btn;
        }
        _minutesLabel.setFont(FONT);
        _minutesPanel.add(_minutesLabel);
        add(_minutesPanel);
    }
    
    /**
     * Gives the screen y of the label's top edge, or 0 while the panel is not showing.
     */
    public int textBaseline() {
        int yy=0;
        if (isShowing()) {
            yy = (int)_minutesLabel.getLocationOnScreen().getY();
        }
        return yy;
    }
    
    Font _goodFont = null;
    Font _badFont = null;
    
    protected void setFrame(StreamsFrame f) {
        _frame = f;
    }
    
    protected final void loadProps(){
        StreamsProps props = StreamsFrame.getLiveProps();
        int minutes = props.getMonitorMinutes();
        setMinuteItem(minutes);
    }

    /**
     * Always updates the live properties in memory, but saves to disk only when they have a master
     * file.
     */
    protected void storeProps() {
        StreamsProps props = StreamsFrame.getLiveProps();
        props.setMonitorMinutes(getMinutes());
        if (props.getMaster() != null) {
            try {
                props.getMaster().store();
            } catch (IOException ioe) {
                System.out.println("Failed LiveControlPanel.store() "+ioe.getMessage());
            }
        }
    }

    public int getMinutes() {
        return _minutes;
    }

    /**
     * An unknown value selects index 1, so for example 10 becomes 15. Selecting the button that is
     * already selected changes no state, so the frame is not notified again.
     */
    public void setMinuteItem(int minutes) {
        int n=_minuteButtons.length;
        for (int i=0; i<n; i++) {
            if (MINUTES[i] == minutes) {
                _minuteButtons[i].setSelected(true);
                return;
            }
        }
        _minuteButtons[1].setSelected(true);
    }

    public void showMinutesLabel(boolean show) {
        // Only blanks the text; the label stays in the layout.
        _minutesLabel.setText(show ? "Minutes":"");
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        
    }
}
