package garvizo;

import java.awt.HeadlessException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class MapPanel extends JFXPanel {
  double lat = 0.0;
  double lon = 0.0;
  private WebEngine engine;

  public void createMap(double lat, double lon) { 
    this.lat = lat;
    this.lon = lon;
    makeMap();
  }
  
  /**
   * Stores the new position. The load listener reads lat and lon when the page finishes
   * loading; if it has already loaded, the view and marker are updated directly.
   */
  public void updateMap(double lat, double lon) {
    this.lat = lat;
    this.lon = lon;
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        if (engine != null && engine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
          showPosition(engine);
        }
      }
    });
  }

  /**
   * Centres the engine's loaded page on lat and lon and puts the marker there. Runs on the JavaFX
   * thread.
   */
  private void showPosition(WebEngine engine) {
    engine.executeScript("setView(" + lat + "," + lon + ")");
    engine.executeScript("drawMarker(" + lat + "," + lon + ",'')");
  }

  /**
   * Create a map for the panel
   */
  private void makeMap() throws HeadlessException {
    // The WebView and scene must be created on the JavaFX application thread, so this runs later
    // and makeMap returns immediately.
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        WebView webView = new WebView();

        MapPanel.this.setScene(new Scene(webView));
        WebEngine engine = webView.getEngine();
        MapPanel.this.engine = engine;

        engine.getLoadWorker().stateProperty().addListener(
            new ChangeListener<Worker.State>() {
          @Override
          public void changed(ObservableValue ov, Worker.State oldState, Worker.State newState) {
            if (newState == Worker.State.SUCCEEDED) {
              // Runs once the page has loaded, because setView and drawMarker exist only after the
              // script is ready.
              showPosition(engine);
            }
          }
        });
        // The page is loaded after the listener is attached, so the SUCCEEDED state is not missed.
        engine.load(ClassLoader.getSystemClassLoader().getResource("mapsjavafx/leaflet.html").toExternalForm());
      }
    });
  }


}
