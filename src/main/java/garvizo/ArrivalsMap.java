/*
 * Builds a JavaFX web map of circles centred on seismic stations, each circle's radius taken from
 * that station's distance to the event. Each public entry point first runs one of the two
 * makeCircles variants, which replaces the circle list and sets the map centre and possibly the
 * zoom, then runs makeMapPanel. makeMapPanel copies that state and loads leaflet.html on the
 * JavaFX thread. When the page finishes loading, a listener calls the page's setView once and
 * drawCircle for each circle. The JFXPanel is created once and reused, and each build gives it a
 * new WebView.
 */
package garvizo;

import com.garderel.geo.GeoPosition;
import com.garderel.seismology.MagnitudeMLv;
import com.garderel.seismology.Seismograph;
import com.garderel.seismology.hypocenter.Location;
import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.awt.HeadlessException;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class ArrivalsMap {

  /**
   * Shared with makeMapPanel, which draws whatever list the latest makeCircles call left here.
   */
  ArrayList<MapCircle> circles = new ArrayList();
  double latitude = 0.0;
  double longitude = 0.0;
  int zoom = 0;
  /**
   * When true, makeCircles(Location) leaves zoom as set; makeCircles(SiteDataSet) never changes
   * zoom either way.
   */
  boolean fixedZoom = false;
  JFXPanel _mapPanel;
  WebView webView;
  boolean newLocation = true;

  public ArrivalsMap(boolean fixedZoom, int initialZoom) {
    this.fixedZoom = fixedZoom;
    zoom = initialZoom;
  }

  /**
   * Builds the map from per-site magnitude data; the panel is kept in _mapPanel rather than
   * returned.
   */
  public void createMap(SiteDataSet sds) {
    makeCircles(sds);
    makeMapPanel();
  }

  public JFXPanel createMap(Location loc) {
    makeCircles(loc);
    return makeMapPanel();
  }

  /**
   * Same steps as createMap(Location), but clears newLocation first; the existing panel gets a
   * fresh WebView.
   */
  public JFXPanel remakeMap(Location loc) {
    newLocation = false;
    makeCircles(loc);
    return makeMapPanel();
  }

  // escape a value for use inside a single-quoted JavaScript string literal
  private static String escapeJs(String s) {
    // String.valueOf turns a null name into "null", so the replace chain cannot throw; backslashes
    // are doubled first so the backslashes added for quotes are not doubled again, e.g. a'b
    // becomes a\'b.
    String str = String.valueOf(s);
    return str.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
  }

  private JFXPanel makeMapPanel() throws HeadlessException {
    // Keeps the JavaFX runtime alive after its last window closes, so later runLater calls still
    // run.
    Platform.setImplicitExit(false);
    if (_mapPanel == null) _mapPanel = new JFXPanel();
    // The view and circles made by the preceding makeCircles call are kept for this page.
    final ArrayList<MapCircle> mapCircles = circles;
    final double mapLatitude = latitude;
    final double mapLongitude = longitude;
    final int mapZoom = zoom;

              // WebView must be created and used on the JavaFX Application Thread.
              Platform.runLater(new Runnable() {
                  @Override
                  public void run() {

            webView = new WebView();

            _mapPanel.setScene(new Scene(webView));
            WebEngine engine = webView.getEngine();

            // Registered before engine.load so the SUCCEEDED transition is not missed.
            engine.getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {
                  @Override
                  public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
                    if (newState == Worker.State.SUCCEEDED) {
                      // The view and circles are those set by makeCircles before this panel was
                      // made.
                      engine.executeScript("setView(" + mapLatitude + "," + mapLongitude + "," + mapZoom + ")");
                      for (MapCircle c : mapCircles) {
                        double lat = c.lat;
                        double lon = c.lon;
                        double rad = c.radius;
                        String name = c.name;
                        boolean active = c.activeStation;
                        // The name goes inside single quotes in the script, hence the escaping;
                        // the two flags arrive as JavaScript booleans.
                        engine.executeScript("drawCircle(" + lat + "," + lon + "," + rad + ",'" + escapeJs(name) + "'," + active + "," + c.drawLabel + ")");
                      }
                    }
                  }
                });
            engine.load(ClassLoader.getSystemClassLoader().getResource("garvizo/leaflet.html").toExternalForm());
          }
        });
    return _mapPanel;
  }

  /**
   * Centres on the hypocentre; a station counts as active if any of its P or S arrivals is active,
   * and each P, S or Aml arrival adds a circle whose radius is the arrival distance.
   */
  private void makeCircles(Location loc) {
    circles = new ArrayList<MapCircle>();
    float depth = loc._param.depth;
    longitude = loc.getPosition().getLongitude();
    latitude = loc.getPosition().getLatitude();
    double max = 0.;
    // find active stations
    ArrayList<String> activeStations = new ArrayList<>();
    ArrayList<String> existingStations = new ArrayList<>();
    for (LocationArrival arr : loc._arrivalList) {
      if (arr.isActive() && (arr.isP() || arr.isS())) {
        activeStations.add(arr.getSiteCode());
      }
    }
    for (LocationArrival arr : loc._arrivalList) {
      if ((arr.isP() || arr.isS() || arr.isAml()) ) {
        Seismograph site = arr.getSeismograph();
        GeoPosition pos = site.getPosition();
        String sitecode = site.getCode();
        double distance = arr.getDistance();
        boolean activeStation = activeStations.contains(site.getCode());
        // Only a station's first circle is labelled, so a station with both P and S arrivals shows
        // its code once.
        boolean drawLabel = !existingStations.contains(site.getCode());
        existingStations.add(sitecode);
        MapCircle c = new MapCircle(pos.getLatitude(), pos.getLongitude(), distance, sitecode, activeStation, drawLabel);
        if (distance > max) max = distance;
        circles.add(c);
      }
    }
    // determine zoom level from the largest distance unless zoom is fixed
    if (! fixedZoom) {
      // Example: max 100 gives area 40000, 40000^(2/17) ≈ 1.87, |1.87 − 13| ≈ 11.1, zoom 11; with
      // no circles, max is 0 and zoom is 13.
      double area = max * max * 4.;
      zoom = (int) Math.floor(Math.abs(Math.pow(area, 2. / 17.) - 13.));
      zoom = Math.max(zoom, 0);
    }
  }

  /**
   * Two passes over the same children: the first centres the map on the site with a value and the
   * smallest hypocentral distance, and the second draws the circles.
   */
  private void makeCircles(SiteDataSet sds) {
    circles = new ArrayList<MapCircle>();
    double range = 50.;
    // Starts high so the first site with a value becomes the centre; if no site has one, latitude
    // and longitude keep their previous values.
    double closestDistance = 1000000.;
    float depth = (float) 10.;
    SeisHash children = sds.getChildren();
    Iterator e = children.values().iterator();
    ArrayList<SiteData> sites = new ArrayList<SiteData>();
    while (e.hasNext()) {
      SiteData site = (SiteData) e.next();
      if (site == null) {
        continue;
      }
      if (site.getMagnitudeMLv() == null) {
        continue;
      }
      MagnitudeMLv magnitude = site.getMagnitudeMLv();
      // make list of only those sites where distance > depth
      if (magnitude.hasValue() && magnitude.getHypocentralDist() > depth) {
        sites.add(site);
      }
      if (magnitude.getHypocentralDist() > range) {
        range = magnitude.getHypocentralDist();
      }
      if (magnitude.hasValue() && magnitude.getHypocentralDist() < closestDistance) {
        closestDistance = magnitude.getHypocentralDist();
        latitude = site.getLatitude();
        longitude = site.getLongitude();
      }
    }

    // create circles
    e = children.values().iterator();
    while (e.hasNext()) {
      SiteData site = (SiteData) e.next();
      if (site == null) {
        continue;
      }
      if (site.getMagnitudeMLv() == null) {
        continue;
      }
      MagnitudeMLv magnitude = site.getMagnitudeMLv();
      GeoPosition pos = site.getPosition();
      String sitecode = site.getName();
      if (magnitude.hasValue() && magnitude.getHypocentralDist() > depth) {
        // Turns hypocentral distance into an epicentral radius for the assumed 10 km depth, e.g.
        // 26 gives sqrt(676 − 100) = 24.
        double distance = Math.sqrt(Math.abs(magnitude.getHypocentralDist() * magnitude.getHypocentralDist()
            - depth * depth));
        MapCircle c = new MapCircle(pos.getLatitude(), pos.getLongitude(), distance, sitecode, true, true);
        circles.add(c);
      }
    }
  }

  /**
   * Takes effect only at the next makeCircles call.
   */
  public void setFixedZoom(boolean fixedZoom, int zoomLevel) {
    this.fixedZoom = fixedZoom;
    this.zoom = zoomLevel;
  }

}
