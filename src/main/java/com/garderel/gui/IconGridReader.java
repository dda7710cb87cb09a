package com.garderel.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Read a bunch of icons from a single image
 *
 */
public class IconGridReader {

    /**
     * Load icons from a file on disk
     *
     * @param imagePath   //path to the big image
     * @param numX        //number of icons across
     * @param numY        //number of icons down
     * @param pixelsX     //width of single icon
     * @param pixelsY     //height of single icon
     * @return grid of icons, or null if the image cannot be read
     */
    public static Icon[][] getIcons(String imagePath, int numX, int numY, int pixelsX, int pixelsY) {
        // Any failure while reading, such as a missing file, returns null.
        try {
            BufferedImage img = ImageIO.read(new File(imagePath));
            return IconGridReader.getIcons(img, numX, numY, pixelsX, pixelsY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Load icons from a URL
     *
     * @param url         jar url or any path from a resource package uri
     * @param numX        //number of icons across
     * @param numY        //number of icons down
     * @param pixelsX     //width of single icon
     * @param pixelsY     //height of single icon
     * @return grid of icons, or null if the image cannot be read
     */
    public static Icon[][] getIcons(URL url, int numX, int numY, int pixelsX, int pixelsY) {
        // Same as the file version, but reading from a URL.
        try {
            BufferedImage img = ImageIO.read(url);
            return IconGridReader.getIcons(img, numX, numY, pixelsX, pixelsY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * split up a grid into icons.
     *
     * @param img        //the big image to split
     * @param numX       //number of icons across
     * @param numY       //number of icons down
     * @param pixelsX    //width of single icon
     * @param pixelsY    //height of single icon
     * @return grid of icons, indexed [x][y]
     */
    public static Icon[][] getIcons(BufferedImage img, int numX, int numY, int pixelsX, int pixelsY) {
        // Indexed [column][row], so icons[x][y] is x across and y down.
        Icon[][] icons = new Icon[numX][numY];
        BufferedImage dst;
        for (int x = 0; x < numX; x++) {
            for (int y = 0; y < numY; y++) {
                // A fresh ARGB image per cell keeps transparency and makes each icon independent.
                dst = new BufferedImage(pixelsX, pixelsY, BufferedImage.TYPE_INT_ARGB);

                // Source rectangle for cell (x,y), e.g. 16 px icons, cell (2,1) spans x 32 to 48
                // and y 16 to 32. It equals the target size, so there is no scaling.
                int x1 = x * pixelsX;
                int y1 = y * pixelsY;
                int x2 = x1 + pixelsX;
                int y2 = y1 + pixelsY;

                Graphics2D g = dst.createGraphics();
                g.drawImage(img, 0, 0, pixelsX, pixelsY, x1, y1, x2, y2, null);

                // Frees the graphics context after each cell.
                g.dispose();

                ImageIcon ii = new ImageIcon(dst);
                icons[x][y] = ii;
            }
        }
        return icons;
    }
}
