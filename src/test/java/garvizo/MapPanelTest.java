/*
 * Checks that a MapPanel's Leaflet map, shown in a WebView, starts at and then moves to given
 * positions. ask runs JavaScript on the FX thread and polls every 100 ms until the page has loaded
 * and the script gives a non-null result.
 */
package garvizo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;

/** The position map under a display (Xvfb in CI). */
class MapPanelTest {

	/** Runs a script on the FX thread, after what is queued there, once the page has loaded. */
	static String ask(MapPanel map, String script) throws Exception {
		while (true) {
			CompletableFuture<Object> res = new CompletableFuture<>();
			Platform.runLater(() -> {
				WebEngine engine = map.getScene() == null ? null : ((WebView) map.getScene().getRoot()).getEngine();
				res.complete(engine == null || engine.getLoadWorker().getState() != Worker.State.SUCCEEDED
						? null : engine.executeScript(script));
			});
			Object value = res.get(60, TimeUnit.SECONDS);
			// A null means the scene or page was not ready yet, so the loop tries again.
			if (value != null) return value.toString();
			Thread.sleep(100);
		}
	}

	@Test
	void aNewPositionMovesTheViewAndTheMarkerOfALoadedMap() throws Exception {
		MapPanel map = new MapPanel();
		map.createMap(-41.29, 174.78);
		// Collects the position of each marker layer, so a marker left behind would show as a
		// second pair.
		String marker = "(function(){ var m = []; map.eachLayer(function(l){ if (l instanceof L.Marker)"
				+ " m.push(l.getLatLng().lat + ',' + l.getLatLng().lng); }); return m.join(' '); })()";
		assertEquals("-41.29,174.78", ask(map, marker));

		map.updateMap(-36.85, 174.76);
		// Both the view centre and the marker must follow updateMap.
		assertEquals("-36.85,174.76", ask(map, "map.getCenter().lat + ',' + map.getCenter().lng"));
		assertEquals("-36.85,174.76", ask(map, marker));
	}
}
