/*
 * Polls a monitor folder, plus optional FTP and slink folders, and passes each received file to
 * StreamsLogic.merge through the inherited receive-process-delete loop. The constructor loads the
 * hub properties once if they are still unset, empties the monitor folder and then creates its
 * watcher. Each receiveAll pass trims and refreshes the logic's data when files arrived, or slides
 * it when none did. It also touches a file about every four seconds and calls the process killer
 * on kelunjihub after ninety seconds without processing.
 */
package com.garderel.streams;

import com.garderel.props.HubProps;
import com.garderel.util.FileUtil;
import com.garderel.util.FolderWatcher;
import com.garderel.util.ReceiveProcessDelete;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class StreamsRpd extends ReceiveProcessDelete {

	protected StreamsLogic _logic = null;  
	protected int _seconds = 300;
  KhFolderWatcher _khWatcher = null;
  FolderWatcher _ftpWatcher = null;
  FolderWatcher _slinkWatcher = null;

  
  
  
	public StreamsRpd(StreamsLogic logic) {
		_logic = logic;
		if(Streams.HUB_PROPS == null) {
			Streams.HUB_PROPS = new HubProps(Streams.KH_PROPS_PATH);
			try {
				Streams.HUB_PROPS.load();
			} catch(java.io.IOException ex) {
				System.out.println("Cannot load "+Streams.KH_PROPS_PATH);
			}
		}
		String monitorPath = Streams.HUB_PROPS.getPath("monitordir", Streams.MONITOR_DIR);
		FileUtil.deleteAllFiles(new File(monitorPath));

		_khWatcher = new KhFolderWatcher(monitorPath, this);
		_khWatcher.setMillisecsToWait(800);
	}
  
  /**
   * Any current FTP watcher is halted and unregistered first; a new one is made only when dir is
   * non-null and contains "ftp", so passing null just stops FTP watching.
   */
  void setFtpWatcher(String dir) {
    if(_ftpWatcher != null) {
      _ftpWatcher.halt();
      removeWatcher(_ftpWatcher);
      _ftpWatcher = null;
    }
    if(dir != null && dir.contains("ftp")) {
      _ftpWatcher = new FolderWatcher(dir, this, 1, null);
      _ftpWatcher. setMillisecsToWait(10000);
    }
  }
  
  void setSlinkWatcher() {
    if(_slinkWatcher != null) {
      _slinkWatcher.halt();
      removeWatcher(_slinkWatcher);
      _slinkWatcher = null;
    }
		_slinkWatcher = new FolderWatcher(Streams.SLINK_DIR, this, 1, null);
		_slinkWatcher.setMillisecsToWait(5000);
  }
		
	/**
	 * Shorter windows get shorter idle pauses: 1000 seconds falls to the >= 900 branch and gives
	 * 300 ms, and exactly 1200 also gives 300 ms because the 500 ms branch needs more than 1200.
	 */
	public void setSeconds(int seconds) {
		_seconds = seconds;
		if(_seconds >= 3600) setIdleMillisecs(1000);
		else if (_seconds > 1200) setIdleMillisecs(500); 
		else if(_seconds >= 900) setIdleMillisecs(300); 
		else if (_seconds >= 300) setIdleMillisecs(200);
		else setIdleMillisecs(80);
	}
	
	public int getSeconds() { return _seconds; }
	
  private int _trimCounter = 0;
  private long _touchTime = System.currentTimeMillis();
  private int _touchCounter = 0;
  
	@Override
	public int receiveAll() throws Exception {
	
		int n = super.receiveAll();
		if(n > 0) {
      _logic.data().trimFromEnd(5000);
      // Every pass that received files trims to 5000; on the 21st such pass the counter exceeds
      // 20, so a deeper trim to 3700 runs and the counter starts again from zero.
      _trimCounter++;
      if(_trimCounter > 20) {
        _logic.data().trimFromEnd(3700);
        _trimCounter= 0;
      }
      _logic.refreshSiteDataSet();
		} else _logic.slideSiteDataSet();
  
    // Once every 4 seconds, update touch file.
    long t2 = System.currentTimeMillis();
    long delta = t2 - _touchTime;
    _touchCounter++;
    if(delta > 4000) {
      FileUtils.touch(Streams.TOUCHFILE);
      _touchTime = t2;
      _touchCounter = 0;
      // if ExtractSettings decides some files are missing, extract them.
      if(ExtractSettings.isMissingFiles()) ExtractSettings.extract();
    }
    
    // Check if KelunjiHub has stalled. If so, restart it.
    long millis = millisSinceLastProcess();
    if(millis > 90000) {
      System.out.println("KelunjiHub stalled. restarting."); 
      _logic._kh.pkiller("kelunjihub"); // restart kelunjihub if it stalls
			_lastProcessMillis = System.currentTimeMillis(); // reset so the restart is not repeated at once
    }
    		
		_logic.maybeMakeWebStatus();
		
		return n;
	}
		
	
	/**
	 * A folder failing isSourceValid leaves the watcher path unchanged, and the result tells the
	 * caller whether the switch happened.
	 */
	public boolean setSource(String folder) {
		boolean ok = isSourceValid(folder);
		if(ok) getWatcher().setPath(folder);
		return ok;
	}

	/**Is path an existing directory whose path ends with "monitor"?
	*/
	public static boolean isSourceValid(String path) {

		boolean ok = false;
		if(path.endsWith("monitor")) {
			File f = new File(path);
			ok = f.isDirectory();
		}
		return ok;
	}

	@Override
	public void process(File f, int numFiles) throws Throwable {
		// Merge errors are printed and swallowed so that one bad file does not break the receive
		// loop; with no logic set, the file is passed over.
		if(_logic != null) {
			try {
				_logic.merge(f);
			} catch(Exception e) {
				System.out.println("Failed to merge "+f.getName()+": "+e.getMessage());
				e.printStackTrace(System.out);
			}
		}
	}

}
