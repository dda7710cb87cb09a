/*
 * HypoCenter collects Sites, each an azimuth, a dip and a pulse code, and draws them as markers
 * inside a circle written as SVG to "save.svg" in the working directory. Sites come either from
 * coordinates, which need setHypoCenterLocation first because azimuth, distance and dip are
 * measured from the stored hypocenter, or from a given azimuth and dip. A pulse ending in "-"
 * flips the azimuth when it is set. Drawing projects each dip to a radius and rotates it by the
 * azimuth.
 */
package com.garderel.seismology.hypocenter;

import com.garderel.geo.GeoPosition;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.jfree.svg.SVGGraphics2D;

public class BeachBall {

    public static class HypoCenter {

        GeoPosition _hypocenterLocation;
        private double _depth;
        private boolean impulsive;
        private ArrayList<Site> _sites;
        

        /**
         * Diameter of the circle in pixels; the canvas adds border on each side, giving 540 by
         * 540, but circle and markers are placed from the origin.
         */
        private int size=500;
        private int border=20;



        // Constructor --------------------
        public HypoCenter() {

            this._sites = new ArrayList<Site>();
        }

        // Set Functions -----------------

        public void setHypoCenterLocation(double Latidude, double Longitude, double depth) {

            this._hypocenterLocation = new GeoPosition(Latidude,Longitude);
            this._depth = depth;
        }


        public void addSite(String name, double Latidude, double Longitude, double depth,String pulse) {

            Site site = new Site();

            //Site Location
            site.setSiteLocation(Latidude, Longitude, depth);
            site.setName(name);
            site.setAzimuth(this._hypocenterLocation);
            site.setDistance(this._hypocenterLocation, this._depth);
            site.setdip(-this._depth);
            site.printSite();
            site.setPulse(pulse);
            this._sites.add(site);

        }
        
        public void addSite(String name, double azim, double dip, String pulse) {

            Site site = new Site();

            site.setName(name);
            // Azimuth is assigned before setPulse so that a "-" pulse can flip it.
            site._azimuth = azim;
            site._dip = dip;
            site.printSite();
            site.setPulse(pulse);
            this._sites.add(site);

        }
        
        

        // Get Functions -----------------
        public ArrayList<Site> getSites() {

            return this._sites;
        }


        // Draw Functions -----------------

        public void drawBeachBall_Image() throws IOException {

            SVGGraphics2D g = new SVGGraphics2D(this.size + 2*this.border, this.size + 2*this.border);
            FileWriter file = new FileWriter("save.svg");
            BufferedWriter bw = new BufferedWriter(file);
            
            drawOutline(g);

            for (Site site : this._sites) {

                int x2;
                int y2;


                double azim = (site._azimuth + 180);
                double azim_rad = Math.toRadians(azim);
                
                double dip = site._dip;
                double dip_rad = Math.toRadians(dip);
                double ph = 0;

                // With ph 0, y is 0, so the point lies at radius r along the rotated direction; r
                // is (2/π)·acos(sin dip), so dip 0 gives 1 (the rim), dip 45 gives 0.5 and dip 90
                // the centre.
                double x = Math.cos(dip_rad)*Math.cos(ph);
                double y = Math.sin(ph);
                double z = Math.sin(dip_rad)*Math.cos(ph);
                
                double r = (2/Math.PI)*Math.acos(z);
                double s = Math.sqrt(1-z*z);
                double u = x*r/s;
                double v = y*r/s;
                
                // Rotating by azimuth plus 180 with SVG's downward y axis puts azimuth 0 at the
                // top and 90 at the right: dip 0, azimuth 0 maps to x2 250, y2 0.
                double rotx = u*Math.cos(azim_rad) + v*Math.sin(azim_rad);
                double roty = v*Math.cos(azim_rad) - u*Math.sin(azim_rad);
                
                
                x2 = (int)(this.size/2 + roty*this.size/2);
                y2 = (int)(this.size/2 + rotx*this.size/2);

               

                // Codes ending in "+" are filled and those in "-" outlined; "i" and "e" draw a
                // 10-pixel square, "w" a 90-degree arc from 45 degrees, and any other code draws
                // nothing.
                if (site._pulse.equals("i+")) {
                    g.fillRect(x2-5, y2-5, 10, 10);
                    
                }
                if (site._pulse.equals("e+")) {
                    g.fillRect(x2-5, y2-5, 10, 10);
                    
                }
                if (site._pulse.equals("w+")) {
                    g.fillArc(x2-5, y2-5, 10, 10, 45, 90);
                    
                }

                if (site._pulse.equals("i-")) {
                    g.drawRect(x2-5, y2-5, 10, 10);
                    
                }
                if (site._pulse.equals("e-")) {
                    g.drawRect(x2-5, y2-5, 10, 10);
                    
                }
                if (site._pulse.equals("w-")) {
                    g.drawArc(x2-5, y2-5, 10, 10, 45, 90);
                    
                }
            }
            bw.write(g.getSVGElement());
            bw.close();
        }

        public void drawOutline(SVGGraphics2D g) {

            g.drawOval(0, 0, this.size, this.size);
        }

        public double calculateXx( double angle, double radius) {

            // Point on a circle of diameter radius centred at (radius/2, radius/2): angle 90 and
            // radius 500 give 500 here and 250 from calculateYy.
            return radius/2 * Math.sin(Math.toRadians(angle)) + radius / 2;
        }

        public double calculateYy( double angle, double radius) {

            return radius/2 * Math.cos(Math.toRadians(angle)) + radius / 2;
        }
    }
    
    private static class Site {
        public GeoPosition _siteLocation;
        private double _depth;
        String _name;
        double _azimuth;
        double _distance;
        double _epiDistance;
        double _dip;
        String _pulse;
        double depart;
        double aoi;

      

        // Gets and Sets Functions -----------------
        public void setPulse(String pulse) {
            // endsWith needs a non-null pulse. A "-" pulse turns azimuth a into 360 − a, so 30
            // becomes 330.
            this._pulse = pulse;
            if (pulse.endsWith("-")) {
                System.out.print("pulse");
                this._azimuth = 180 - this._azimuth + 180;
            }
        }
        public void setSiteLocation(double Latidude, double Longitude, double depth) {

            this._siteLocation = new GeoPosition(Latidude,Longitude);
            // The stored depth is the argument divided by 1000; setDistance and setdip use this
            // scaled value.
            this._depth = depth/1000;
        }

        public void setAzimuth(GeoPosition _hypocenterLocation) {

            // The result of GeoPosition.azimuth is passed through toDegrees, so it is treated as
            // radians.
            this._azimuth = Math.toDegrees(_hypocenterLocation.azimuth(this._siteLocation));
        }

       

        public void setDistance(GeoPosition hypocenterLocation, double hypocenterDepth) {

            this._distance = this._siteLocation.getDistance(hypocenterLocation, hypocenterDepth+this._depth);
            this._epiDistance = this._siteLocation.getDistance(hypocenterLocation);
        }

        public void setName(String name) {

            this._name = name;
        }

        public void setdip(double depth) {
            
            // addSite passes the negated hypocenter depth, so the divisor is −(hypocenter depth) −
            // site depth: epicentral distance 10, hypocenter depth 10 and site depth 0 give tan −1
            // and a dip of −45 degrees.
            double tan = this._epiDistance/(depth - this._depth);
            
            this._dip = Math.atan(tan)*(180/Math.PI);
        }
        
        public void printSite() {

            System.out.println(this._name + "\t" + "azim" + "\t" + this._azimuth + "\t" + "dip" + "\t" + this._dip);
        }
    }

    
}
