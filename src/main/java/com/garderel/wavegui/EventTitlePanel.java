/*
 * Shows the result of an event location as a bar of captioned values: quality word and standard
 * deviation, epicentre, depth with a 0–50 km slider and lock button, MLv magnitude and a layer
 * model menu. It turns user input into calls on an EventListener. update(Location) pushes a new
 * result into the labels and the slider, while stateChanged, actionPerformed and mouseClicked
 * route slider drags, button presses, menu choices and map clicks back out. The _updateLoc flag is
 * shared between update and stateChanged so that a slider move made by update is not reported back
 * as a user depth change. fillModelsMenu rebuilds the model menu from _modelsList, with the action
 * listener detached whenever the rebuild must not trigger setModel.
 */
package com.garderel.wavegui;

import com.garderel.gui.ButtonKeyBinding;
import com.garderel.gui.LockButton;
import com.garderel.gui.SwingUtils;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Location;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is the result panel displayed at the top of the location screen
 * @see  EventPanel
 */



public class EventTitlePanel extends WaveTitlePanel implements ActionListener,
        ChangeListener, MouseListener {

   private JLabel _resultText = new JLabel("");			// Result text (i.e. quality)
   private JLabel _stdDev = new JLabel("");				// Standard deviation
   private JLabel _position = new JLabel("");			// Epicentre as Lat/Long
   private JButton _mapLink;			// link to open Google Maps in browser
   private JLabel _depth = new JLabel("");				// Event depth
   private JLabel _magnitude = new JLabel("");          // Magnitude (MLv)

   private JSlider _depthSlider = new JSlider(0, 50);   // slides in 1km depth levels

   private LockButton _lockDepthButton = new LockButton(true, true);
   private JComboBox<String> _modelMenu = new JComboBox<>();

   private String _currentModel = "";   // Name of currently selected model
   private String mapUrl = "";      // Link to Google Maps to be opened in a browser

   private Font EVENT_FONT = new Font("Sanserif", Font.BOLD, 18);
   private Font MONOSPACE_FONT = new Font("Courier New", Font.BOLD, 18);

   public JButton _waveformButton;
   public JButton _saveEventButton;
   public JButton _settingsButton;

   private static final String EDIT_MODELS = "Edit/Add";

   private EventPanel _eventPanel;
   /**
    * Target of every user action; actionPerformed ignores all events while it is null.
    */
   EventListener _listener;
   /**
    * Source of the names in the model menu; it is replaced by setModels and read only when
    * fillModelsMenu runs.
    */
   LinkedList<LayerModel> _modelsList;

   private boolean _updateLoc = true;     // true for EventListener to be called (move on map)

   public EventTitlePanel(EventListener listener, EventPanel eventPanel, Location loc,
                   LinkedList<LayerModel> modelsList, String currentModel) {
      super();

      JPanel right;
      JPanel left;

      _eventPanel = eventPanel;
      _listener = listener;
      _modelsList = modelsList;
      _currentModel = currentModel;


      // Runs before the slider's change listener is attached, so filling in the first result makes
      // no listener call; the colours and fonts set below still apply to these labels afterwards.
      update(loc);

      _resultText.setForeground(Color.WHITE);
      _position.setForeground(Color.WHITE);
      _depth.setForeground(Color.WHITE);
      _magnitude.setForeground(Color.WHITE);


      EqWaveIcons icons = new EqWaveIcons();
      _waveformButton = makeButton(icons.WAVEFORM_ICONS);
      _saveEventButton = makeButton(icons.SAVE_EVENT);
      _settingsButton = makeButton(icons.SETTINGS_COG);


      // Settings and save use the platform menu shortcut modifier (Ctrl or Cmd) with comma and S,
      // while the waveform button takes plain Q, matching its tooltip.
      ButtonKeyBinding.setKeyBinding(_settingsButton, "", KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().
                                                                            getMenuShortcutKeyMaskEx());
      ButtonKeyBinding.setKeyBinding(_saveEventButton, "", KeyEvent.VK_S, Toolkit.getDefaultToolkit().
                                                                            getMenuShortcutKeyMaskEx());
      ButtonKeyBinding.setKeyBinding(_waveformButton, "", KeyEvent.VK_Q);

      _lockDepthButton.addActionListener(this);

      _lockDepthButton.setRolloverEnabled(false);
      _lockDepthButton.setFocusable(false);

      resizeButtons(true);
      FlowLayout flow = new FlowLayout(FlowLayout.LEFT, 6, 0);

      left = new JPanel();
      right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
      _upper = new JPanel(new BorderLayout());


      setLayout(new BorderLayout());



      //*****************************************************************************
      //**                            LEFT PANEL
      //*****************************************************************************

      left.add(_waveformButton);
      left.add(Box.createRigidArea(new Dimension(10, 60)));


      //
      // Result text
      //

      JPanel resultPanel = new JPanel();
      resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
      resultPanel.setAlignmentX(LEFT_ALIGNMENT);

      resultPanel.add(makeLabel("Quality"));

      JPanel p = new JPanel();
      p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
      p.setAlignmentX(LEFT_ALIGNMENT);

      _resultText.setBorder(new EmptyBorder(0,0,0,10));
      p.setMinimumSize(new Dimension(320, 10));
      p.add(_resultText);
      p.add(_stdDev);
      p.add(Box.createHorizontalGlue());

      resultPanel.add(p);

      left.add(resultPanel);
      left.add(Box.createRigidArea(new Dimension(10, 5)));
      left.add(Box.createHorizontalGlue());

      //
      // Position panel
      //

      JPanel positionPanel = new JPanel();
      positionPanel.setLayout(new BoxLayout(positionPanel, BoxLayout.Y_AXIS));

      _mapLink = makeTitleButton(icons.MAP_PIN);

      p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      p.setAlignmentX(LEFT_ALIGNMENT);
      p.add(makeLabel("Epicentre"));
      p.add(Box.createRigidArea(new Dimension(10, 5)));
      p.add(_mapLink);

      positionPanel.add(p);
      positionPanel.add(_position);

      left.add(positionPanel);
      left.add(Box.createRigidArea(new Dimension(10, 5)));

      //
      // Depth panel with slider so event can be moved on map
      //

      _depthSlider.setMinorTickSpacing(10);
      _depthSlider.setMajorTickSpacing(50);
      _depthSlider.setPaintLabels(true);
      _depthSlider.addChangeListener(this);
      _depthSlider.setForeground(Color.white);
      _depthSlider.setBackground(BACKGOUND);
      _depthSlider.setFocusable(false);

      JPanel depthPanel = new JPanel();
      depthPanel.setLayout(new BoxLayout(depthPanel, BoxLayout.Y_AXIS));
      depthPanel.setAlignmentX(LEFT_ALIGNMENT);

      p.setAlignmentX(LEFT_ALIGNMENT);

      // JPanel for label and lock button

      JLabel la = makeLabel("Depth");
      la.setAlignmentX(LEFT_ALIGNMENT);
      _depth.setAlignmentX(LEFT_ALIGNMENT);
      depthPanel.add(la);

      p = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      p.setAlignmentX(LEFT_ALIGNMENT);
      p.setMinimumSize(new Dimension(240, 10));
      p.add(_lockDepthButton);
      p.add(_depth);

      depthPanel.setMinimumSize(new Dimension(240, 10));
      depthPanel.add(p);

      _depthSlider.setAlignmentX(LEFT_ALIGNMENT);

      left.add(depthPanel);
      left.add(_depthSlider);

      //
      // Magnitude
      //

      JPanel magnitudePanel = new JPanel();
      magnitudePanel.setLayout(new BoxLayout(magnitudePanel, BoxLayout.Y_AXIS));
      magnitudePanel.add(makeLabel("Magnitude"));
      magnitudePanel.add(_magnitude);
      left.add(magnitudePanel);
      left.add(Box.createRigidArea(new Dimension(10, 5)));

      //
      // Model selection
      //

      fillModelsMenu();

      JPanel modelPanel = new JPanel();
      modelPanel.setLayout(new BoxLayout(modelPanel, BoxLayout.Y_AXIS));
      modelPanel.setAlignmentX(LEFT_ALIGNMENT);

      JLabel l = makeLabel("Model");
      l.setAlignmentX(LEFT_ALIGNMENT);

      modelPanel.add(l);
      _modelMenu.setAlignmentX(LEFT_ALIGNMENT);
      modelPanel.add(_modelMenu);

      left.add(modelPanel);
      _modelMenu.addActionListener(this);
      _modelMenu.setFocusable(false);


      left.add(Box.createRigidArea(new Dimension(10, 5)));

      left.add(_settingsButton);
      left.add(_saveEventButton);

      _banner.fetchImage();

      right.setBorder(new EmptyBorder(8, 0, 0, 0));
      right.setPreferredSize(new Dimension(320, 64));
      right.add(_banner);

      _upper.add(left, BorderLayout.WEST);
      _upper.add(right, BorderLayout.EAST);

      setBorder(new BevelBorder(BevelBorder.RAISED));

      this.add(_upper, BorderLayout.NORTH);

      // Walks every nested component once all have been added: panels get the shared background
      // and labels the bold title font. This must follow the last add, or later components keep
      // default styling.
      for (Component c : SwingUtils.getAllComponents(this)) {
         if (c instanceof JPanel) {
            c.setBackground(BACKGOUND);
         }
         if (c instanceof JLabel) {
            c.setFont(EVENT_FONT);
         }
      }

      _waveformButton.setToolTipText("Return to Waveforms (Q)");
      _mapLink.setToolTipText("Open in Google Maps");
      _lockDepthButton.setToolTipText("Lock/Release Depth");
      _settingsButton.setToolTipText("Model & Map Settings");
      _saveEventButton.setToolTipText("Save to File / eqServer");

      // Applied after the font loop above, which would otherwise overwrite the monospace font of
      // the value labels with EVENT_FONT.
      _resultText.setFont(MONOSPACE_FONT);
      _stdDev.setFont(MONOSPACE_FONT);
      _position.setFont(MONOSPACE_FONT);
      _depth.setFont(MONOSPACE_FONT);
      _magnitude.setFont(MONOSPACE_FONT);


      // A panel-wide hand cursor shows while the pointer is over any of these controls; only the
      // map link reacts to clicks.
      _waveformButton.addMouseListener(this);
      _settingsButton.addMouseListener(this);
      _saveEventButton.addMouseListener(this);
      _mapLink.addMouseListener(this);
      _depthSlider.addMouseListener(this);
      _modelMenu.addMouseListener(this);
      _lockDepthButton.addMouseListener(this);
      _banner.addMouseListener(this);

      setBackground(BACKGOUND);
   }

   /**
    * Captions are grey so they stand apart from the white values; their font is set later by the
    * constructor's component loop.
    */
   private JLabel makeLabel(String text) {
      JLabel label = new JLabel(text);
      label.setForeground(Color.GRAY);
      return label;
   }

   /**
    * Does nothing for a null location, leaving the previous values on screen.
    */
   public final void update(Location loc) {

      if (loc != null) {
         _stdDev.setText(String.format("%.2f", loc._stdDev));
         _position.setText(String.format("%.5f, %.5f",
                 loc._position.getLatitude(),
                 loc._position.getLongitude()));

         // Depth is rounded for the slider: 12.6 km shows as " 12.6km" and moves the slider to 13.
         // The slider model keeps values within 0–50, so depths outside that range sit at the
         // nearest end.
         _depth.setText(String.format("%5.1fkm", loc._param.depth));
         int depthVal = Math.round(loc._param.depth);
         // The slider is only touched on a real change, and _updateLoc is cleared first so the
         // ChangeEvent this fires is not sent back to the listener as a user move.
         if (_depthSlider.getValue() != depthVal) {
            _updateLoc = false;      // suppress the EventListener call for this change
            _depthSlider.setValue(depthVal);
         }

         // Rebuilt on each update so that a later map-pin click opens the current epicentre,
         // centred at zoom 11 with a marker query.
         mapUrl = "http://maps.google.com/maps?ie=UTF8&z=11&ll=" +
                 loc._position.getLatitude() + "," +
                 loc._position.getLongitude() +
                 "&q=" + loc._position.getLatitude()
                 + "+" + loc._position.getLongitude();

         // A negative depth, above the surface, is flagged in red.
         if (loc._param.depth < 0) {
            _depth.setForeground(Color.RED);
         } else {
            _depth.setForeground(Color.WHITE);
         }

         // Without an MLv mean the magnitude label keeps whatever it showed before.
         Float mean = loc.getMean("MLv");
         if (mean != null) {
            _magnitude.setText(String.format("MLv %.1f", loc.getMean("MLv")));
         }

         // Quality comes from the standard deviation: 0.8 gives Good in green, 1.5 gives Fair in
         // orange, and 2.0 or more gives Poor in red.
         if (loc._stdDev < 1) {
            _resultText.setText("Good");
            _stdDev.setForeground(Color.GREEN);
         } else if (loc._stdDev < 2) {
            _resultText.setText("Fair");
            _stdDev.setForeground(Color.ORANGE);
         } else {
            _resultText.setText("Poor");
            _stdDev.setForeground(Color.RED);
         }
      }
   }

   /**
    * Dispatches on the event source.
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      if (_listener != null && e.getSource() == _lockDepthButton) {
         // The button's lock state is toggled here and the new state is passed on, so the listener
         // and the icon stay in step.
         _lockDepthButton.toggleLock();
         _listener.toggleDepthLock(_lockDepthButton.isLocked());

      } else if (_listener != null && e.getSource() == _waveformButton) {
         _listener.toggleEventView(false);
      } else if (_listener != null && e.getSource() == _saveEventButton) {
         _listener.saveEvent();
      } else if (_listener != null && e.getSource() == _settingsButton) {
         // The settings dialog may have added or removed models, so the menu is rebuilt with this
         // listener detached to stop the refill from firing setModel. Clearing _currentModel then
         // makes the final setSelectedItem, which fires an action event once the listener is back,
         // report the returned model through setModel even if its name did not change.
         String selected = _listener.editLocationSettings();
         _modelMenu.removeActionListener(this);
         fillModelsMenu();
         _modelMenu.addActionListener(this);
         _currentModel = "";
         _modelMenu.setSelectedItem(selected);
      } else if (_listener != null && e.getSource() == _modelMenu) {
         // Only a selection that differs from the last one reported reaches setModel, so repeated
         // events for the same item are dropped.
         String selected = (String) _modelMenu.getSelectedItem();
         if (selected != null && !selected.equals(_currentModel)) {
            _currentModel = selected;
            _listener.setModel(selected);
         }
      }
   }

   void makeDepthLockButton() {
      ImageIcon[][] icons = new ImageIcon[2][1];
   }

   /**
    * Replaces all entries with the model names in ascending, case-sensitive String order, then
    * selects _currentModel.
    */
   private void fillModelsMenu() {
      _modelMenu.removeAllItems();

      // Sort LayerModels by name
      String modelNames[] = new String[_modelsList.size()];
      for (int i = 0; i < _modelsList.size(); i++) {
         modelNames[i] = _modelsList.get(i).getName();
      }

      Arrays.sort(modelNames);

      for (String name : modelNames) {
         _modelMenu.addItem(name);
      }

      _modelMenu.setSelectedItem(_currentModel);
   }

   /**
    * Does not rebuild the menu; the new list appears the next time fillModelsMenu runs, as after
    * the settings dialog.
    */
   public void setModels(LinkedList<LayerModel> modelsList) {
      this._modelsList = modelsList;
   }

   /**
    * Suggests a name built from the listener's file name up to its first dot, so "quake.mseed"
    * becomes "quake_location.txt", then writes the listener's event summary to the chosen path.
    */
   public void saveText() {
      String filename = _listener.getFileName();
      if (filename.contains(".")) {
         filename = filename.substring(0, filename.indexOf("."));
      }
      JFileChooser fc = new JFileChooser();

      fc.setSelectedFile(new File(filename + "_location.txt"));
      if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
         String path = fc.getSelectedFile().getPath();

         String summary = _listener.getEventSummary();

         // FileOutputStream truncates an existing file. Bytes use the platform default charset,
         // and failures are only logged.
         File f = new File(path);
         try {
            f.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(f)) {
               fos.write(summary.getBytes());
            }
         } catch (FileNotFoundException ex) {
            Logger.getLogger(EventTitlePanel.class.getName()).log(Level.SEVERE, null, ex);
         } catch (IOException ex) {
            Logger.getLogger(EventTitlePanel.class.getName()).log(Level.SEVERE, null, ex);
         }
      }
   }

   /**
    * While dragging, the label shows whole kilometres, the depth is locked and each step sends
    * changeEventDepth with false. The release event sends the final value with true unless update
    * caused the move. _updateLoc is reset after every slider event, so suppression covers one
    * event only.
    */
   @Override
   public void stateChanged(ChangeEvent e) {
      if (e.getSource() == _depthSlider) {
         if (_depthSlider.getValueIsAdjusting()) {
            _depth.setText(String.format("%dkm", _depthSlider.getValue()));
            _lockDepthButton.setLocked(true);
            _listener.changeEventDepth(_depthSlider.getValue(), false);
         } else {
            if (_updateLoc) {          // if not just update()'ed, move event
               _listener.changeEventDepth(_depthSlider.getValue(), true);
            }
         }
         _updateLoc = true;
      }
   }

    /**
     * Opens mapUrl in the default browser when the desktop API is available. Otherwise, or on a
     * bad URI or a failed browse, nothing opens and only a console message is printed.
     */
    @Override
    public void mouseClicked(MouseEvent e) {

       if (e.getSource() == _mapLink) {

          Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
          if (desktop != null) {
             try {
                URI uri = new URI(mapUrl);
                desktop.browse(uri);
             } catch (Exception ex) {
                System.out.println("Cannot open browser for [" + mapUrl + "]");
             }
         }
      }
   }

   @Override
   public void mousePressed(MouseEvent e) {

   }

   @Override
   public void mouseReleased(MouseEvent e) {

   }

   /**
    * Sets the hand cursor on the whole panel rather than on the hovered control; mouseExited
    * restores the default.
    */
   @Override
   public void mouseEntered(MouseEvent e) {
      this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
   }

   @Override
   public void mouseExited(MouseEvent e) {
      this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   }
}
