package com.garderel.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Key bindings for Swing buttons. This is an abstract action for button clicks using the key
 * binding facility. We associate the supplied keyEvent with the invocation of the doClick button
 * method.
 *
 */
public class ButtonKeyBinding extends AbstractAction {
  private static final long serialVersionUID = 1L;

  /**
   * Construct a key binder with the key string matching the command key action.
   * 
   * @param text The key and command string.
   */
  public ButtonKeyBinding(String text) {
    super(text);
    // The action command equals the binding name, so listeners see the same string.
    putValue(ACTION_COMMAND_KEY, text);
  }

  /**
   * Perform the click on the associated button when the event occurs.
   * 
   * @param e The action event.
   */
  public void actionPerformed(ActionEvent e) {
    // Only button sources are clicked; events from anything else are ignored.
    if (e.getSource() instanceof JButton) {
      JButton b = (JButton) e.getSource();
      b.doClick();
    }
  }

  /**
   * Convenience wrapper for invoking the other version with a zero (0) modifier. Perform the click
   * on the associated button when the key and modifier events occur.
   * 
   * @param button The associated Swing button.
   * @param name The name (or text) to associate with this button.
   * @param keyEvent The key combination.
   */
  public static void setKeyBinding(JButton button, String name, int keyEvent) {
    // Modifier 0 binds the bare key.
    setKeyBinding(button, name, keyEvent, 0);
  }

  /**
   * Perform the click on the associated button when the key and modifier events occur.
   * 
   * @param button The associated Swing button.
   * @param name The name (or text) to associate with this button.
   * @param keyEvent The key combination.
   * @param modifier The modifier that must also be pressed, or zero (0) if none.
   */
  public static void setKeyBinding(JButton button, String name, int keyEvent, int modifier) {
    button.getActionMap().put(name, new ButtonKeyBinding(name));
    // WHEN_IN_FOCUSED_WINDOW fires while the button's window has focus, whichever child holds it.
    // The shared name links the key to the action, and reusing a name replaces the earlier binding
    // on this button.
    button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
        keyEvent, modifier), name);
  }
}
