/*
 * Builds the toolbar above the live display. On the left are icon buttons and a LiveControlPanel
 * for choosing minutes; on the right are an AdBanner and an LSFilterPanel. Button clicks go
 * through actionPerformed, each to one StreamsFrame action. The panel listens to its own resizes
 * to size the banner to the space left over and to hide the minutes label on narrow windows.
 * getFourierPanel and getLSFilterPanel return the same filter panel.
 */
package com.garderel.streams;

import com.garderel.gui.AdBanner;
import com.garderel.gui.MultiResolutionIcon;
import com.garderel.gui.ResizableButton;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class LSTitlePanel extends JPanel implements ActionListener, ComponentListener {

    JPanel _base = null;

    StreamsFrame _frame = null;

    private final MultiResolutionIcon SETTINGS_ICON = new MultiResolutionIcon("/com/garderel/streams/graphics/settings.png",60);
    private final MultiResolutionIcon FIXED_ICON = new MultiResolutionIcon("/com/garderel/streams/graphics/fixed.png",60);
    private final MultiResolutionIcon WAVES_ICON = new MultiResolutionIcon("/com/garderel/streams/graphics/waves.png",60);
    private final MultiResolutionIcon DOWN_ICON = new MultiResolutionIcon("/com/garderel/streams/graphics/down.png",60);
    
    /**
     * actionPerformed tells the buttons apart by identity, so each one must stay the same
     * instance.
     */
    JButton _settingsBtn = new JButton(SETTINGS_ICON); 
    JButton _fixedBtn = new JButton(FIXED_ICON); 
    JButton _wavesBtn = new JButton(WAVES_ICON); 
    JButton _downBtn = new JButton(DOWN_ICON); 
    
    protected AdBanner _banner = new AdBanner();
    
    LSFilterPanel _filterPanel;
    
    /**
     * Captured on the first resize; 0 means they have not been recorded yet.
     */
    int _filterPanelWideWidth = 0, _monitorPanelWideWidth = 0;
    
    public LSTitlePanel(StreamsFrame frame) {
        super();
        _frame = frame;
        _base = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        setLayout(new BorderLayout());
        _base.add(left, BorderLayout.WEST);
        
        addLeftButton(left, _settingsBtn, "Streams Settings");
        addLeftButton(left, _fixedBtn, "Toggle Fixed Amplitude");
        addLeftButton(left, _downBtn, "Download from Geckos");
        
        // The waves button is added after the minutes panel, so its position marks the right end
        // of the left group, which componentResized uses.
        _monitorPanel = new LiveControlPanel(_frame);
        left.add(_monitorPanel);
        addLeftButton(left, _wavesBtn, "Open in Waves");

        _filterPanel = new LSFilterPanel(_frame);
        JPanel right = new JPanel();
        
        // The banner image is requested before the banner is added to the layout.
        _banner.fetchImage();
        
        right.add(_banner);
        right.add(_filterPanel);
        _base.add(right, BorderLayout.EAST);

        // Draws only a 2-pixel black line along the bottom edge.
        Border matte = BorderFactory.createMatteBorder(0, 0, 2, 0, Color.black);
        setBorder(matte);
        add(_base, BorderLayout.CENTER);
        
        addComponentListener(this);
    }
    /**
     * Requires the button's icon to be an ImageIcon. A copy brightened by a factor of 1.2 becomes
     * the selected icon, the button is drawn flat with no border or margin, and this panel becomes
     * its listener.
     */
    private void addLeftButton(JPanel left, JButton btn, String tooltip) {
        ImageIcon brighter = ResizableButton.brighterIcon((ImageIcon)btn.getIcon(),1.2f);
        btn.setSelectedIcon(brighter);
        btn.setMargin(new Insets(0, 0, 0, 0));
        btn.setBorder(null);
        btn.setContentAreaFilled(false);
        btn.addActionListener(this);
        btn.setToolTipText(tooltip);
        left.add(btn);
    }
    public LSFilterPanel getFourierPanel() {
        return _filterPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == _settingsBtn) {
            _frame.showSettings();
        } else if (src == _fixedBtn) {
            _frame.toggleFixedAmp();
        } else if (src == _wavesBtn) {
            _frame.openWithWaves();
        } else if (src == _downBtn) {
            // The download is given the frame's current data set.
            _frame.getFromKelunjiHub(_frame.data());
        } 
    }

    public void showGeckoSettings(Channel chan) {
        _frame.showGeckoSettings(chan);
    }

    public void setFilterIndex(int idx) {
        _filterPanel.setFilterIndex(idx);
    }

    public void setCursor(SeisCalendar cal, float counts, Channel chan) {
    }
    public void setCursor(SeisCalendar startCal, SeisCalendar stopCal, Channel chan) {
    }

    public LSFilterPanel getLSFilterPanel() {
        return _filterPanel;
    }

    private LiveControlPanel _monitorPanel = null;
    
    /**
     * The banner gets the width left after the filter panel, the left group and 32 pixels, clamped
     * to 100–300. For example, width 1600, filter 500, waves button at x 900 and 60 wide gives
     * 108; any width whose result is below 100 gives 100.
     */
    @Override
    public void componentResized(ComponentEvent e) {
        if (_filterPanelWideWidth == 0) {
            _filterPanelWideWidth = _filterPanel.getWidth();
            _monitorPanelWideWidth = _monitorPanel.getWidth();
        }
        int w = getWidth();
        // The minutes label shows only when the panel is wider than 1450 pixels.
        _monitorPanel.showMinutesLabel(w>1450);
        
        int ww=w-(_filterPanel.getWidth() + _wavesBtn.getX() +  _wavesBtn.getWidth()+32);
        if (ww>300) {
            ww = 300;
        }
        if (ww<100) {
            ww = 100;
        }
        _banner.setWidth(ww);
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) { 
    }
}
