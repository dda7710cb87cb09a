/*
 * Stacks a heading, a message label and a percentage progress bar vertically with 15-pixel
 * padding, and lets callers update the bar and the message. main shows the panel in a frame and
 * steps it through 0 to 99.
 */
package com.garderel.gui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Simple Panel class that displays a heading, a message, and a progress bar.
 */
public class ProgressBarPanel extends JPanel {

    JProgressBar bar = new JProgressBar();
    JLabel message = new JLabel();

    public ProgressBarPanel(String headingText) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new EmptyBorder(15, 15, 15, 15));
        JLabel heading = new JLabel(headingText);
        heading.setBorder(new EmptyBorder(0, 0, 15, 0));
        message.setBorder(new EmptyBorder(0, 0, 15, 0));
        add(heading);
        add(message);
        add(bar);
        bar.setStringPainted(true);
    }

    /**
     * percent is passed straight to the bar, whose range is the JProgressBar default of 0 to 100.
     */
    public void setProgress(int percent) {
        bar.setValue(percent);
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    public static void main(String args[]) {
        ProgressBarPanel p = new ProgressBarPanel("Title");
        JFrame f = new JFrame();
        f.setLayout(new BoxLayout(f, BoxLayout.Y_AXIS));
        f.setContentPane(p);
        f.setSize(400, 150);
        f.setLocation(300, 300);
        f.setVisible(true);
        // Runs on the main thread with a half-second sleep between steps, so the demo takes about
        // 50 seconds.
        for (int i = 0; i < 100; i++) {
            p.setProgress(i);
            p.setMessage("Updating " + i);
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger(ProgressBarPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
