/*
 * Loads an image from a file path or, failing that, a classpath resource, and installs it in an
 * ImageIcon scaled to the requested size. When java.awt.image.BaseMultiResolutionImage can be
 * loaded and built by reflection, the icon gets nine smooth-scaled variants from 1x to 3x, so
 * high-density screens can pick a sharper one. Otherwise the icon gets a single scaled copy.
 */
package com.garderel.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class MultiResolutionIcon extends ImageIcon {

    static final double VERSION = Double.parseDouble(System.getProperty("java.specification.version"));

    public MultiResolutionIcon(String imageUrl, int size) {
        this(imageUrl, size, size);
    }

    public MultiResolutionIcon(String imageUrl, int wid, int hei) {
        setImage(imageUrl, wid, hei);
    }

    public final void setImage(String imageUrl, int wid, int hei) {
        setImage(this, imageUrl, wid, hei);
    }

    /**
     * A path that exists on disk wins over a classpath resource of the same name. If neither
     * resolves, or reading fails or yields null, the icon keeps whatever image it already had.
     */
    public static void setImage(ImageIcon icon, String imageUrl, int wid, int hei) {
        URL url = null;

        File imageFile = new File(imageUrl);
        if (imageFile.exists()) {
            try {
                url = imageFile.toURI().toURL();
            } catch (MalformedURLException ex) {
                url = null;
            }
        }
        if (url == null) {
            url = MultiResolutionIcon.class.getResource(imageUrl);
        }
        if (url != null) {
            BufferedImage im;
            try {
                im = ImageIO.read(url);
            } catch (IOException ioe) {
                System.out.println("MultiResolutionIcon failed to read: " + imageUrl);
                im = null;
            }
            if (im != null) {
                Image img = getImage(im, wid, hei);
                icon.setImage(img);
            }
        }
    }

    // Return a Multi-Resolution Image or a normal Image, whichever is possible...
    public static Image getImage(Image im, int wid, int hei) {

        Image img;
        try {
            // Looked up by name so the code still runs where the class does not exist; the catch
            // then falls back to a single image.
            Class bmri = Class.forName("java.awt.image.BaseMultiResolutionImage");

            int wids[] = new int[9];
            int heis[] = new int[9];

            // Sizes step by 0.25 from 1x to 3x and are truncated. For example, wid 20 gives 20,
            // 25, 30, 35, 40, 45, 50, 55, 60, while wid 10 gives 12 at the 1.25 step.
            wids[0] = (int) (wid * 1.0);
            wids[1] = (int) (wid * 1.25);
            wids[2] = (int) (wid * 1.5);
            wids[3] = (int) (wid * 1.75);
            wids[4] = (int) (wid * 2.0);
            wids[5] = (int) (wid * 2.25);
            wids[6] = (int) (wid * 2.5);
            wids[7] = (int) (wid * 2.75);
            wids[8] = (int) (wid * 3.0);

            heis[0] = (int) (hei * 1.0);
            heis[1] = (int) (hei * 1.25);
            heis[2] = (int) (hei * 1.5);
            heis[3] = (int) (hei * 1.75);
            heis[4] = (int) (hei * 2.0);
            heis[5] = (int) (hei * 2.25);
            heis[6] = (int) (hei * 2.5);
            heis[7] = (int) (hei * 2.75);
            heis[8] = (int) (hei * 3.0);

            Image images[] = new Image[wids.length];

            for (int i = 0; i < wids.length; i++) {
                Image image = im.getScaledInstance(wids[i], heis[i], Image.SCALE_SMOOTH);
                images[i] = image;
            }

            Object obj[] = new Object[1];
            obj[0] = images;
            // The array is wrapped in an Object[] so newInstance receives it as the single Image[]
            // argument rather than spreading it as a varargs list.
            Constructor cons = bmri.getConstructor(Image[].class);

            img = (Image) cons.newInstance(obj);
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InstantiationException | NoSuchMethodException | SecurityException | InvocationTargetException e) {
            img = im.getScaledInstance(wid, hei, Image.SCALE_SMOOTH);
        }

        return img;
    }
}
