package com.garderel.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * A component to be used as tabComponent; contains a flat JButton showing the tab title.
 * 
 */
public class ButtonTab extends JPanel {
  private JButton button;

  /**
   * Constructor.
   * 
   * @param pane Tabbed pane.
   * @param title Text to show as the button's title.
   */
  public ButtonTab(JTabbedPane pane, String title) {
    // Unset default FlowLayout' gaps.
    setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
    // Transparent so the tab's own background shows through.
    setOpaque(false);

    // Set title button value.
    button = new JButton(title);

    button.setOpaque(false);
    // 5 px of padding on each side of the title.
    button.setBorder(new EmptyBorder(0, 5, 0, 5));
    button.setContentAreaFilled(false);
    button.setFocusPainted(false);
    // Not focusable, so clicking the title leaves focus where it was.
    button.setFocusable(false);
    add(button);
    button.setFocusable(false);
    pane.setVisible(true);
  }

  /**
   * Adds an action listener to this button.
   * 
   * @param al The action listener.
   */
  public void addActionListioner(ActionListener al) {
    button.addActionListener(al);
  }

  /**
   * Gets the button component.
   * 
   * @return The JButton.
   */
  public JButton getButton() {
    return button;
  }
}
