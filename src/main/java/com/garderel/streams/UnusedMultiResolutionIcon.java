/*
 * Loads an image from a file path or, failing that, a classpath resource, and installs scaled
 * copies of it on an ImageIcon. On Java 9 and later, nine copies from 1x to 3x the requested size
 * in steps of 0.25 are wrapped in a BaseMultiResolutionImage, so Swing can pick one to suit the
 * screen scale. Earlier versions get a single copy at the requested size.
 */
package com.garderel.streams;

import java.awt.Image;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/** Icon holding scaled variants of an image for several display resolutions. */
public class UnusedMultiResolutionIcon extends ImageIcon {

    /**
     * "1.8" parses to 1.8 and "11" to 11.0, so the >= 9.0 test separates the old numbering from
     * the new.
     */
    static final double VERSION =
            Double.parseDouble(System.getProperty("java.specification.version"));

    public UnusedMultiResolutionIcon(String imageUrl, int size) {
        this(imageUrl, size, size);
    }

    public UnusedMultiResolutionIcon(String imageUrl, int wid, int hei){
      setImage(imageUrl, wid, hei);
    }

    /**
     * Marked final because the constructors call it, so subclasses cannot replace a method that
     * runs during construction.
     */
    public final void setImage(String imageUrl, int wid, int hei){
      setImage(this, imageUrl, wid, hei);
    }

    public static void setImage(ImageIcon icon, String imageUrl, int wid, int hei) {
      // For wid 16 this gives 16, 20, 24, 28, 32, 36, 40, 44, 48; the int cast truncates any
      // fraction.
      int[] wids = { (int)(wid * 1.0), (int)(wid * 1.25), (int)(wid * 1.5), (int)(wid * 1.75),
        (int)(wid * 2.0), (int)(wid * 2.25), (int)(wid * 2.5), (int)(wid * 2.75), (int)(wid * 3.0) };
      int[] heis = { (int)(hei * 1.0), (int)(hei * 1.25), (int)(hei * 1.5), (int)(hei * 1.75),
        (int)(hei * 2.0), (int)(hei * 2.25), (int)(hei * 2.5), (int)(hei * 2.75), (int)(hei * 3.0) };
      URL url = null;
      File imageFile = new File(imageUrl);
      if(imageFile.exists()) {
        try { url = imageFile.toURI().toURL(); } catch(java.net.MalformedURLException mux) { url = null; }
      }
      if(url == null) url = UnusedMultiResolutionIcon.class.getResource(imageUrl);
      // If neither the file nor the resource exists, or the read fails or yields null, the icon
      // keeps whatever image it had.
      if(url != null) {
        BufferedImage im = null;
        try {
          im = ImageIO.read(url);
        } catch(IOException ioe) {
          System.out.println("MultiResolutionIcon failed to read: "+imageUrl);
          im = null;
        }
        if(im != null) {
          if(VERSION >= 9.0) { // Java 9+: multi-resolution image
            Image[] images = new Image[wids.length];
            for (int i = 0; i < wids.length; i++) {
              Image image = im.getScaledInstance(wids[i], heis[i], Image.SCALE_SMOOTH);
              images[i] = image;
            }
            BaseMultiResolutionImage img = new BaseMultiResolutionImage(images);
            icon.setImage(img);
            img.getResolutionVariant(icon.getIconWidth(), icon.getIconHeight());
          }
          else { // Older Java: a single scaled image
              Image img = im.getScaledInstance(wid, hei, Image.SCALE_SMOOTH);
              icon.setImage(img);
          }
        }
      }
    }
}
