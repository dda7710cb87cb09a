/*
 * Holds one circle for the page's drawCircle: centre latitude and longitude, radius, station name,
 * and active and label flags.
 */
package garvizo;

public class MapCircle {
  double lat;
  double lon;
  double radius;
  String name;
  boolean activeStation;
  boolean drawLabel;
  public MapCircle(double lat, double lon, double radius, String name, boolean activeStation, boolean drawLabel) {
    this.lat = lat;
    this.lon = lon;
    this.radius = radius;
    this.name = name;
    this.activeStation = activeStation;
    this.drawLabel = drawLabel;
  }
}
