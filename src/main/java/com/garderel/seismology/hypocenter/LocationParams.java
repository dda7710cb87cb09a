/*
 * Holds the trial or final hypocenter parameters, each with its uncertainty, plus three
 * ellipse-style values, and derives combined horizontal and spatial uncertainties from them.
 */
package com.garderel.seismology.hypocenter;

public class LocationParams implements Cloneable {

    /**
     * Origin time in seconds.
     * Uncertainty in origin time.
     */
    public float time, timeUnc;
    /**
     * Longitude.
     * Uncertainty in longitude.
     */
    public float longitude, longitudeUnc;
    /**
     * Latitude.
     * Uncertainty in latitude.
     */
    public float latitude, latitudeUnc;
    /**
     * Focal depth.
     * Uncertainty in focal depth.
     */
    public float depth, depthUnc;
    public double semiMajor;
    public double semiMinor;
    public double azimuth;

    /**
     * Create a new object of this class, copying the contents of this one.
     */
    public Object clone() {
        // Object.clone copies every field. The assignments set the same values again.
        try {
            LocationParams aClone =
                    (LocationParams) super.clone();
            aClone.time = this.time;
            aClone.timeUnc = this.timeUnc;
            aClone.longitude = this.longitude;
            aClone.longitudeUnc = this.longitudeUnc;
            aClone.latitude = this.latitude;
            aClone.latitudeUnc = this.latitudeUnc;
            aClone.depth = this.depth;
            aClone.depthUnc = this.depthUnc;
            aClone.semiMajor = this.semiMajor;
            aClone.semiMinor = this.semiMinor;
            aClone.azimuth = this.azimuth;
            return aClone;
        } catch (CloneNotSupportedException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Root-sum-square of the latitude and longitude uncertainties: 3 and 4 give 5.
     */
    public float getEpicentralDistanceUnc() {
        float unc =
                (float) Math.sqrt(latitudeUnc * latitudeUnc
                + longitudeUnc * longitudeUnc);
        return unc;
    }

    /**
     * Adds the depth uncertainty to the sum: 3, 4 and 12 give 13.
     */
    public float getFocalDistanceUnc() {
        float unc =
                (float) Math.sqrt(latitudeUnc * latitudeUnc
                + longitudeUnc * longitudeUnc + depthUnc * depthUnc);
        return unc;
    }

    /**
     * Display location parameters in human-friendly format.
     */
    public String toString() {
        // One padded label per line, each line ending in a newline.
        return "Time           :" + time + "\n"
                + "Time Unc       :" + timeUnc + "\n"
                + "Longitude      :" + longitude + "\n"
                + "Longitude Unc  :" + longitudeUnc + "\n"
                + "Latitude       :" + latitude + "\n"
                + "Depth          :" + depth + "\n"
                + "Depth Unc      :" + depthUnc + "\n";
    }
}
