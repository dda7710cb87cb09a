/*
 * Edits layered velocity models, stored as one file per model in the model directory from the
 * preferences. Choosing a name in the editable combo makes setFields copy that model's layers,
 * preferred depth and magnitude formula into the widgets and remember the model as selected.
 * saveModel, run by updatePrefs and by the save button handler, rebuilds the named model from the
 * rows that have a positive P velocity. It then settles the formula through checkMagnitude and its
 * fallbacks, writes the file and reloads it. deleteModel removes a model from the list, the combo
 * and the directory, and the list is the caller's own, changed in place.
 */
package com.garderel.eqwave.settings;

import com.neemsoft.jmep.XExpression;
import com.garderel.eqwave.EqWaveProps;
import com.garderel.gui.checkedtext.NumTextField;
import com.garderel.parser.Parser;
import com.garderel.seismology.hypocenter.LayerModel;
import com.garderel.seismology.hypocenter.Model;
import com.garderel.wave.SiteProps;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ModelsSettingsPanel extends SettingsPanel implements ActionListener, ItemListener {

  /**
   * Fixed number of editable rows. setFields shows at most the first five layers of a model, and
   * saveModel writes at most five.
   */
  static final int NUM_LAYERS = 5;

  File modelsDir;

  ArrayList<ModelLayer> layers = new ArrayList<ModelLayer>(NUM_LAYERS);
  /**
   * The list passed in by the caller, not a copy: saveModel adds to it and deleteModel removes
   * from it.
   */
  LinkedList<LayerModel> modelsList;

  /**
   * One constraints object is shared by buildDialog and buildLayer. Each placement overwrites
   * gridx and gridy while the other settings carry over, so the order of the calls decides the
   * layout.
   */
  GridBagConstraints c = new GridBagConstraints();
  JPanel layersPanel = new JPanel(new GridBagLayout());
  JPanel savePanel = new JPanel(new GridBagLayout());
  JComboBox<String> modelsCombo = new JComboBox<String>();
  JButton saveButton = new JButton("Save Changes");
  JButton deleteButton = new JButton("Delete Model");

  private static final String DEFAULT_MAGNITUDE_EQUATION = "log(A*2080)+log(D)+0.00301*D+0.7";
  private static final String HELP_TEXT =
      "Variables: A = peak amplitude in mm, " + "D = hypocentral distance (km), E = epicentral distance (km)";
  private final JLabel equationLabel = new JLabel("Magnitude Formula:");
  private final JTextField equationField = new JTextField("", 34);

  private final NumTextField depthField;
  /**
   * The model last loaded by setFields, whose formula is the revert target. It stays null until a
   * name that matches a stored model is selected.
   */
  private LayerModel selected;
  private final String DEPTH_TEXT = "Preferred depth (km):";

  public ModelsSettingsPanel(EqWaveProps prefs, SiteProps siteProps, LinkedList<LayerModel> modelsList) {
    super(prefs, siteProps);
    depthField = new NumTextField(10.0, 3, 1);

    modelsDir = new File(prefs.getModelDir());
    this.modelsList = modelsList;
    buildDialog();
  }

  private void buildDialog() {
    Font boldFont = equationLabel.getFont();
    boldFont = new Font(boldFont.getName(), Font.BOLD, boldFont.getSize());
    //populate modelCombo box
    String currentModel = fPrefs.getEventModel();
    if (!modelsDir.exists()) {
      modelsDir.mkdirs();
    }

    // The combo is editable so a new name can be typed, and saveModel then creates a model under
    // that name. Index 0 holds the New Model placeholder, and the stored names follow in sorted
    // order. If none matches the current event model, the first item added stays selected.
    modelsCombo.setEditable(true);
    modelsCombo.addItem("New Model");

    String[] modelNames = new String[modelsList.size()];
    for (int i = 0; i < modelsList.size(); i++) {
      modelNames[i] = modelsList.get(i).getName();
    }
    Arrays.sort(modelNames);
    for (String m : modelNames) {
      modelsCombo.addItem(m);
      if (m.equals(currentModel)) {
        modelsCombo.setSelectedItem(m);
      }
    }

    // Header rows 0 and 1 hold the column captions and units. buildLayer then puts layer n in row
    // n + 1, so layer 1 starts at row 2.
    c.anchor = GridBagConstraints.BASELINE_LEADING;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(4, 4, 4, 4);
    c.gridy = 0;
    c.gridx = 0;
    layersPanel.add(new JLabel(""), c);
    c.gridx = 1;
    layersPanel.add(new JLabel("Depth"), c);
    c.gridx = 2;
    layersPanel.add(new JLabel("P Velocity"), c);
    c.gridx = 3;
    layersPanel.add(new JLabel("S Velocity"), c);
    c.gridy = 1;
    c.gridx = 0;
    layersPanel.add(new JLabel(""), c);
    c.gridx = 1;
    layersPanel.add(new JLabel("(km)"), c);
    c.gridx = 2;
    layersPanel.add(new JLabel("(km/s)"), c);
    c.gridx = 3;
    layersPanel.add(new JLabel("(km/s)"), c);

    for (int i = 1; i <= NUM_LAYERS; i++) {
      ModelLayer layer = new ModelLayer(i);
      layers.add(layer);
      buildLayer(layer);
    }
    JPanel eqnFieldAndText = new JPanel();
    eqnFieldAndText.setLayout(new BoxLayout(eqnFieldAndText, BoxLayout.Y_AXIS));

    equationField.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        checkMagnitude(true);
      }

    });

    JLabel helpText = new JLabel(HELP_TEXT);
    Font small = new Font(boldFont.getName(), Font.ITALIC, boldFont.getSize() - 2);
    helpText.setFont(small);

    eqnFieldAndText.setAlignmentX(0.5f);
    equationLabel.setAlignmentX(0.5f);
    helpText.setAlignmentX(0.5f);
    eqnFieldAndText.add(equationLabel);
    eqnFieldAndText.add(Box.createRigidArea(new Dimension(5, 5)));
    eqnFieldAndText.add(equationField);
    eqnFieldAndText.add(Box.createRigidArea(new Dimension(5, 5)));
    eqnFieldAndText.add(helpText);

    saveButton.addActionListener(this);
    deleteButton.addActionListener(this);
    // The listener is added only after the combo is filled, so the selections made while filling
    // it do not trigger setFields.
    modelsCombo.addItemListener(this);
    modelsCombo.setBorder(null);
    JPanel depthPanel = new JPanel();
    depthPanel.add(new JLabel(DEPTH_TEXT));
    depthPanel.add(depthField);

    outer.add(modelsCombo);
    outer.add(layersPanel);
    outer.add(depthPanel);
    outer.add(eqnFieldAndText);
    JPanel save = new JPanel();
    save.add(deleteButton);

    // c.gridy is 6 here, left by buildLayer for layer 5, and the next line makes it 7. savePanel
    // holds only this one component, so the value only positions it inside savePanel.
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(10, 80, 0, 80);
    c.ipady = 20;
    c.ipadx = 20;
    c.gridx = 0;
    c.gridy++;

    savePanel.add(save, c);
    outer.add(savePanel);
    validate();
  }

  private void buildLayer(ModelLayer layer) {
    c.gridy = layer.num + 1;
    c.gridx = 0;
    layersPanel.add(layer.layerNum, c);
    c.gridx = 1;
    layersPanel.add(layer.depth, c);
    c.gridx = 2;
    layersPanel.add(layer.pVel, c);
    c.gridx = 3;
    layersPanel.add(layer.sVel, c);
  }

  /**
   * Copies the model whose name equals the combo selection into the widgets and records it as
   * selected. For example, a three-layer model fills rows 1 to 3 and clears rows 4 and 5. With no
   * match, such as the placeholder or a newly typed name, nothing changes and selected keeps its
   * earlier value. If names are duplicated, the last match wins because the loop does not stop.
   */
  public void setFields() {
    String selectedName = (String) modelsCombo.getSelectedItem();
    for (LayerModel model : modelsList) {
      if (model.getName().equals(selectedName)) {
        selected = model;
        for (int i = 0; i < NUM_LAYERS; i++) {
          ModelLayer l = layers.get(i);
          if (i < model.getNumLayers()) {
            l.depth.setValue(model.getDepths()[i]);
            l.pVel.setValue(model.getPVelocities()[i]);
            l.sVel.setValue(model.getSVelocities()[i]);
          } else {
            l.depth.clearValue();
            l.pVel.clearValue();
            l.sVel.clearValue();
          }
        }
        equationField.setText(model._mlEquation);
        depthField.setValue(model.getPreferredConstrainedDepth());
      }
    }
  }

  /**
   * Every call writes the current model's file. If the placeholder is still selected, a model
   * named New Model is created and written.
   */
  public void updatePrefs() {
    fPrefs.setEventModel((String) modelsCombo.getSelectedItem());
    saveModel();
  }

  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource() == deleteButton) {
      deleteModel();
    }
    if (ae.getSource() == saveButton) {
      saveModel();
      fPrefs.setEventModel((String) modelsCombo.getSelectedItem());
    }
  }

  /**
   * A combo change fires DESELECTED for the old item and SELECTED for the new one. Reacting only
   * to SELECTED loads the fields once per change.
   */
  public void itemStateChanged(ItemEvent ie) {
    if (ie.getStateChange() == ItemEvent.SELECTED) {
      setFields();
    }
  }

  /**
   * Finds the model by the selected name, or creates one and adds it to the list. It copies in the
   * qualifying rows, settles the formula, writes the model file and reads it back into the same
   * object. IO and bad-file errors are logged at SEVERE and not rethrown, so after a failed write
   * the in-memory model still holds the edits.
   */
  private void saveModel() {
    String name = (String) modelsCombo.getSelectedItem();
    LayerModel m = null;
    for (LayerModel model : modelsList) {
      if (model.getName().equals(name)) {
        m = model;
        break;
      }
    }
    if (m == null) {
      m = new LayerModel(null, name);
      modelsList.add(m);
    }
    int numLayers = 0;
    // A row counts only when its P velocity is positive, and its slot comes from its number. For
    // example, rows 1 and 2 filled give slots 0 and 1 and numLayers 2.
    for (ModelLayer l : layers) {
      if (l.pVel.getValue() > 0) {
        m.setInterfaceDepth(l.num - 1, l.depth.getFloat());
        m.setpVelocity(l.num - 1, l.pVel.getFloat());
        m.setsVelocity(l.num - 1, l.sVel.getFloat());
        numLayers++;
      }
    }

    m.setNumLayers(numLayers);
    m.setDistances(0, 0, 999999, 999999);
    m.setPreferredConstrainedDepth(depthField.getFloat());
    // If the edited formula fails, the selected model's formula is tried next. With no selected
    // model, the default is used directly.
    boolean valid = checkMagnitude(false);
    if (!valid) {
      if (selected != null) {
        equationField.setText(selected._mlEquation);
        valid = checkMagnitude(false);
      }
      if (!valid) {
        // If the stored formula is ALSO not valid (???) then just go with a default
        equationField.setText(DEFAULT_MAGNITUDE_EQUATION);
      }
    }
    m._mlEquation = equationField.getText();

    try {
      m.writeModel(new File(modelsDir, name));
      // Reloads from the file just written, with the path built using '/' as the separator.
      m.loadModel(modelsDir.getAbsolutePath() + '/' + name);
    } catch (IOException ex) {
      Logger.getLogger(ModelsSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
    } catch (Model.BadModelFileException ex) {
      Logger.getLogger(ModelsSettingsPanel.class.getName()).log(Level.SEVERE, null, ex);
    }

  }

  /**
   * After a Yes in the confirm dialog, removes the selected model from the list, the combo and the
   * directory. No, Cancel, or a name with no stored model leaves everything unchanged.
   */
  private void deleteModel() {
    String name = (String) modelsCombo.getSelectedItem();
    LayerModel m = null;
    for (LayerModel model : modelsList) {
      if (model.getName().equals(name)) {
        m = model;
        break;
      }
    }
    if (m != null) {
      int confirm = JOptionPane.showConfirmDialog(null, "Delete " + name + "?");
      if (confirm == JOptionPane.YES_OPTION) {
        try {
          modelsList.remove(m);
          int delete = -1;
          for (int i = 0; i < modelsCombo.getItemCount(); i++) {
            if (modelsCombo.getItemAt(i).equals(m.getName())) {
              delete = i;
              break;
            }
          }
          // Index 0 is the placeholder, so a match found there stays in the combo.
          if (delete > 0) {
            modelsCombo.removeItemAt(delete);
          }
          File f = new File(modelsDir, name);
          // File.delete reports failure through its return value, which is not checked here. The
          // catch only covers exceptions thrown by the steps above.
          f.delete();
        } catch (Exception e) {
          System.out.println("Unable to delete model file " + name + " " + e.getMessage());
        }
      }
    }
  }

  /**
   * Same check as in MagnitudeSettingsPanel: with D = 100 and A = 0.1 the formula must give a
   * value strictly between -10 and 30, and a blank field becomes the default and passes. Here
   * Revert restores the selected model's formula. The result stays false even after a revert.
   */
  private boolean checkMagnitude(boolean dialog) {
    String eqn = equationField.getText();
    if (eqn.trim().length() == 0) {
      equationField.setText(DEFAULT_MAGNITUDE_EQUATION);
      return true;
    }
    boolean valid = false;
    try {
      Parser parser = new Parser(eqn);
      parser.D = 100;
      parser.A = 0.1d;
      double value = parser.calculate();
      if (value > -10.0d && value < 30.0d) {
        valid = true;
      }
    } catch (XExpression expression) {
    }
    if (!valid && dialog) {
      // bring up flailing dialog box!
      String[] options = {"Revert", "Edit"};
      int option = JOptionPane.showOptionDialog(
          this,
          "<html><p>ERROR: Magnitude equation invalid.</p>" +
              "<p>Make sure it contains variables D (hypocentral distance in km) and A (peak amplitude in mm)" +
              " only</p></html>",
          "ERROR",
          JOptionPane.DEFAULT_OPTION,
          JOptionPane.ERROR_MESSAGE,
          null,
          options,
          "Revert");
      // a new model has no stored equation to revert to
      if (option == 0 && selected != null) {
        // go with original
        equationField.setText(selected._mlEquation);
      }
    }
    return valid;
  }

}
