package com.garderel.gui;

import com.garderel.util.Sound;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * A dialog listener that disposes of its dialog when an action occurs, for example when a timer
 * fires, and stops any notification sound when the dialog is hidden.
 * 
 */
public class AutoDismissDialog implements ActionListener, ComponentListener {
  private JDialog _dialog;
  private Sound _sound = null;

  /**
   * Constructor. Registers this as a component listener of the dialog.
   * 
   * @param dialog The dialog.
   */
  public AutoDismissDialog(JDialog dialog) {
    _dialog = dialog;
    dialog.addComponentListener(this);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    stopSound();
    _dialog.dispose();
  }

  /**
   * If we have a notification sound, stop it if it is still playing.
   */
  public void stopSound() {
    if (_sound != null) {
      _sound.stop();
    }
  }

  /**
   * Show a MessageDialog modally and it will auto-close after the number of milliseconds.
   * 
   * @param parent The parent for this dialog.
   * @param title The title for the dialog.
   * @param message The message.
   * @param millisecs The milliseconds to show the dialog.
   */
  public static void showMessageDialog(Component parent, String title, String message,
      int millisecs) {
    showMessageDialog(parent, title, message, millisecs, true);
  }

  /**
   * Show a MessageDialog that will auto-close after the number of milliseconds.
   * 
   * @param parent The parent for this dialog.
   * @param title The title for the dialog.
   * @param message The message.
   * @param millisecs The milliseconds to show the dialog.
   * @param modal Is this modal or not?
   */
  public static void showMessageDialog(Component parent, String title, String message,
      int millisecs, boolean modal) {
    showMessageDialog(parent, title, message, millisecs, modal, JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Show a Message Dialog that will auto-close after the number of milliseconds.
   * 
   * @param parent The parent for this dialog.
   * @param title The title for the dialog.
   * @param message The message.
   * @param millisecs The milliseconds to show the dialog.
   * @param modal Is this modal or not?
   * @param messageType The icon shown in the message.
   */
  public static void showMessageDialog(Component parent, String title, String message,
      int millisecs, boolean modal, int messageType) {
    showMessageDialog(parent, title, message, millisecs, modal, messageType, null);
  }

  /**
   * Show a Message Dialog that will auto-close after the number of milliseconds, if positive.
   * 
   * @param parent The parent for this dialog.
   * @param title The title for the dialog.
   * @param message The message.
   * @param millisecs The milliseconds to show the dialog.
   * @param modal Is this modal or not?
   * @param messageType The icon shown in the message.
   * @param soundResource The resource of the sound to accompany this message or null if none.
   */
  public static void showMessageDialog(Component parent, String title, String message,
      int millisecs, boolean modal, int messageType, String soundResource) {
    // create the optionPane and dialog
    JOptionPane optionPane = new JOptionPane(message);
    // The dialog title starts as the message text and is replaced only when a title is given.
    JDialog dialog = optionPane.createDialog(parent, message);

    // set up the listeners
    AutoDismissDialog ad = new AutoDismissDialog(dialog);

    // do the optional sound stuff
    if (soundResource != null) {
      ad._sound = new Sound(soundResource);
      ad._sound.repeatPlay(2000, 10);
    }

    // set the parameters
    if (title != null) dialog.setTitle(title);
    dialog.setModal(modal);
    // Set before pack so the packed size allows for the chosen icon.
    optionPane.setMessageType(messageType);

    // show it
    dialog.pack();
    // A zero or negative time means no timer; the dialog stays until the user closes it.
    if (millisecs > 0) {
      Timer timer = new Timer(millisecs, new AutoDismissDialog(dialog));
      // Fires once, then disposes the dialog.
      timer.setRepeats(false);
      timer.start();
    }

    // Skips showing a dialog that has already been disposed. When modal, this call blocks until
    // the dialog closes.
    if (dialog.isDisplayable()) dialog.setVisible(true);
  }

  @Override
  public void componentResized(ComponentEvent ce) {
  }

  @Override
  public void componentMoved(ComponentEvent ce) {
  }

  @Override
  public void componentShown(ComponentEvent ce) {
  }

  @Override
  public void componentHidden(ComponentEvent ce) {
    stopSound();
  }
}
