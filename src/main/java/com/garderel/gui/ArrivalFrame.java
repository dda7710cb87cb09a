/*
 * Shows a scrolling list of arrival summaries and text lines in a window with a null layout, where
 * positionPanels sets the bounds of the scroll pane and of the optional Quiet button. Each new
 * line is a label appended to a one-column panel, and the oldest label is dropped to cap the
 * count. Through the TextDisplayer methods, plain messages become normal lines and alerts become
 * bold lines stamped with the current time. Showing the frame starts a thread that only sets a
 * flag shared by all frames; Quiet, hiding the frame, or stopAudio clears it.
 */
package com.garderel.gui;

import com.garderel.seismology.Arrival;
import com.garderel.util.SeisCalendar;
import com.garderel.util.TextDisplayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A frame listing arrivals and text messages, keeping up to 200 lines. The text colour can be
 * over-ridden and text messages can be displayed by this class.
 * 
 */
public class ArrivalFrame extends JFrame implements ActionListener, ComponentListener, Runnable,
    TextDisplayer, WindowListener {
  JButton fQuietButton = new JButton("Quiet");

  boolean fSoundEnabled = true;
  int fSoundSecs = 0;
  Thread fThread = null;
  Color fColor = Color.black;

  private JPanel fBasePanel = new JPanel();
  private JScrollPane fScroller = new JScrollPane(fBasePanel);

  private int next = 0;
  private int numLines = 200;
  private boolean fQuitAppWhenClosing = false;

  static final Font fPlainFont = new Font("Courier", Font.PLAIN, 12);
  static final Font fBoldFont = new Font("Courier", Font.BOLD, 12);
  /**
   * Static, so one playing flag is shared by every ArrivalFrame.
   */
  static boolean fPlayingSound = false;

  public ArrivalFrame(String title, boolean hasSound) {
    super(title);
    fSoundEnabled = hasSound;
    getContentPane().setLayout(null);
    setLocation(50, 50);
    setSize(420, 400);

    fBasePanel.setLayout(new GridLayout(0, 1));
    fBasePanel.setBackground(Color.white);
    // Seeds 19 blank labels, so the panel is never empty when positionPanels scrolls to its last
    // component.
    for (int i = 1; i < 20; i++)
      fBasePanel.add(new JLabel(""));

    // The scroller's location and size come from positionPanels.
    getContentPane().add(fScroller, BorderLayout.NORTH);

    if (fSoundEnabled) {
      getContentPane().add(fQuietButton);
      fQuietButton.addActionListener(this);
    }

    addWindowListener(this);
    addComponentListener(this);
    positionPanels();
  }

  public ArrivalFrame(String title) {
    this(title, true);
  }

  public void setQuitAppWhenClosing(boolean quit) {
    fQuitAppWhenClosing = quit;
  }

  public void setSoundSecs(int secs) {
    fSoundSecs = secs;
  }

  public void setVisible(boolean vis) {
    // Hides the frame first, so a repeated show goes through a fresh hide-show cycle.
    super.setVisible(false);
    super.setVisible(vis);
    if (vis) {
      positionPanels();
      // Restores the window if it was minimized.
      setState(Frame.NORMAL);
      if (fSoundEnabled) {
        fThread = new Thread(this);
        fThread.start();
      }
    } else {
      stopAudio();
    }
  }

  public void setColor(Color col) {
    fColor = col;
  }

  public void addArrival(Arrival arr) {
    addLine(arr.getShortString());
  }

  public void addLine(String str) {
    addLine(str, fPlainFont);
  }

  public void addBoldLine(String str) {
    SeisCalendar now = new SeisCalendar();
    String dateStr = now.getDateTimeText("-", true, 0);
    // For example, an alert becomes a bold line starting with the current date and time, then a
    // space and the alert text.
    String fullStr = dateStr + ' ' + str;
    addLine(fullStr, fBoldFont);
  }

  public void addLine(String str, Font font) {
    JLabel lab = new JLabel("  " + str);
    lab.setFont(font);
    lab.setSize(fBasePanel.getSize().width, 16);
    lab.setForeground(fColor);
    fBasePanel.add(lab);

    // The check runs after the add, so once the count reaches 200 the oldest label (the seeded
    // blanks go first) is removed, and the panel holds at most 199 lines.
    if (fBasePanel.getComponentCount() >= numLines)
      fBasePanel.remove(0);

    // Lays out the panel first, so the new label has real bounds for scrollRectToVisible to use.
    validate();

    Rectangle bounds = lab.getBounds();
    fBasePanel.scrollRectToVisible(bounds);

    validate();
  }

  /** Invoked when the window is set to be closed. */
  public void windowClosing(WindowEvent e) {
    quit();
  }

  /** Invoked when a window has been opened. */
  public void windowOpened(WindowEvent e) {
  }

  /** Invoked when a window has been closed. */
  public void windowClosed(WindowEvent e) {
  }

  /** Invoked when a window is changed from a normal to a minimized state. */
  public void windowIconified(WindowEvent e) {
  }

  /** Invoked when a window is changed from a minimized to a normal state. */
  public void windowDeiconified(WindowEvent e) {
  }

  /** Invoked when the Window is set to be the active Window. */
  public void windowActivated(WindowEvent e) {
  }

  /** Invoked when a Window is no longer the active Window. */
  public void windowDeactivated(WindowEvent e) {
  }

  public void componentResized(ComponentEvent e) {
    positionPanels();
  }

  public void componentMoved(ComponentEvent e) {
  }

  public void componentShown(ComponentEvent e) {
  }

  public void componentHidden(ComponentEvent e) {
  }

  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource() == fQuietButton) {
      stopAudio();
    }
  }

  /**
   * Sets only the shared flag; no sound is played here.
   */
  public void run() {
    // only marks the sound as playing
    if (!fPlayingSound) fPlayingSound = true;
  }

  public void stopAudio() {
    fPlayingSound = false;
    fSoundSecs = 0;
  }

  public void displayText(String text) {
    addLine(text);
  }

  public void displayAlert(String text1, String text2) {
    addBoldLine(text1 + "  " + text2);
  }

  void quit() {
    if (!fQuitAppWhenClosing) {
      setVisible(false);
    } else {
      // Ends the whole application with status 0 instead of just hiding this frame.
      Runtime.getRuntime().exit(0);
    }
  }

  private void positionPanels() {
    Dimension s = getContentPane().getSize();
    fScroller.setLocation(0, 0);
    if (fSoundEnabled) {
      Dimension q = fQuietButton.getPreferredSize();
      // With sound enabled, leaves room for the button: for example, with a content height of 360
      // and a button height of 26, the scroller gets 302 and the button's top sits at 318, 16
      // pixels above the bottom edge.
      fScroller.setSize(s.width, s.height - q.height - 32);
      fQuietButton.setSize(q);
      fQuietButton.setLocation(s.width - q.width - 16, s.height - q.height - 16);
    } else {
      fScroller.setSize(s.width, s.height - 16);
    }

    //		Scroll to bottom
    Component component = fBasePanel.getComponent(fBasePanel.getComponentCount() - 1);
    Rectangle bounds = component.getBounds();
    fBasePanel.scrollRectToVisible(bounds);

    validate();
  }
}
