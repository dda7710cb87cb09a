/*
 * Runs earthquake-alert processing on a background timer every 15 seconds. Each tick copies the 45
 * seconds that end at the live data set's stop time, runs LSEqAlertSds on that copy with the
 * current g-units and local-time settings, and then adds the arrivals found to the live data set.
 * _start and _fin are reused on every tick. startMonitoring makes a new Timer on each call, and
 * stop cancels only the latest one.
 */
package com.garderel.streams;

import com.garderel.seismology.Arrival;
import com.garderel.util.PropertyFile;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.SiteDataSet;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class LiveAlerts {
    StreamsLogic _logic;
    LSEqAlertSds eqAlert; 
    Timer timer;
    SeisCalendar _start = new SeisCalendar();
    SeisCalendar _fin = new SeisCalendar();
    private static final int INTERVAL  =  15000 ; //milliseconds

    private static final int DURATION_SECS  =  45 ; //seconds
 
  public LiveAlerts(StreamsLogic logic, PropertyFile props) {
    _logic = logic;
    // The alert processor is built once here and reused on every tick.
    eqAlert = new LSEqAlertSds(props,logic._frame);
  }

  public void startMonitoring() {
    timer = new Timer("eqAlert monitor");
    TimerTask task = new TimerTask() {
      public void run() {
        try {

            SiteDataSet sds = _logic.data();
            // A tick does nothing while there is no data or no stop time yet.
            if ((sds != null)  && (sds.getStopCalendar() != null)) {
                _fin.set(sds.getStopCalendar());
                _start.set(_fin);
                _start.addSeconds(-DURATION_SECS);
                // Processing works on a copy, so the live set is changed only by addArrivals.
                SiteDataSet clone = 
                                (SiteDataSet) sds.clone(_start, _fin);
                eqAlert.setDisplayInG(StreamsLogic.LIVEPROPS.useG());
                eqAlert.setShowLocalTime(StreamsLogic.LIVEPROPS.getShowLocalTime());
                eqAlert.processAll(clone);

                AbstractList<Arrival> arrs = clone.getArrivals();
                sds.addArrivals(arrs);//transfer arrs to original sds
            }
        } catch (Exception e) {
            System.out.println("Exception in LiveAlerts loop");
            System.out.println(e.getMessage());
            System.out.println(Arrays.toString(e.getStackTrace()));
        }
      }
    };

    // The first run happens at once, and later runs are scheduled at a fixed rate from the start
    // time, not from the end of each run.
    timer.scheduleAtFixedRate(task, 0, INTERVAL);
  }

    public void stop() {
        // Does nothing if monitoring was never started; the timer thread is not a daemon, so it
        // runs until cancelled here.
        if (timer != null) {
            timer.cancel();
        }
    }
}
