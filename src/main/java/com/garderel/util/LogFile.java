/*
 * Appends timestamped lines to a month file at base/year/MM.txt, creating the directories when an
 * instance is built. The static add and debug methods share one cached default-base instance that
 * is rebuilt periodically, so the month path is recomputed. Every entry goes through
 * addEntry(File, String), which stamps the text, echoes it to stdout when _println is set, and
 * appends it while enabled is true. When a simple log exists, the same text is also written there
 * and then trimmed. Debug variants write only while the static _debug flag is set.
 */
package com.garderel.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;

/**
 * A log file class that writes timestamped entries into an archive directory
 * structure <baseName>/<year>/<month>.txt, optionally mirrored to a trimmed
 * <baseName>.txt simple log.
 */
public class LogFile extends File implements TextDisplayer {
	static final String fn = System.getProperty("line.separator");
	
    private File _simpleLog = null;
    private String _baseName = "";
    
    private static boolean _debug = false;
    private static boolean _println = true;
    private static boolean _useSimpleLog = false;
    
    public static String DEFAULT_NAME = "log";
    
    private static LogFile _log = null;
    private static int _counter = 0;
    
    
    public static boolean enabled = true;

	private LogFile() {
		this(DEFAULT_NAME, new SeisCalendar());
	}
	
	private LogFile(SeisCalendar cal) {
		this(DEFAULT_NAME, cal);
	}
	
	private LogFile(String archiveBaseName) {
		this(archiveBaseName, new SeisCalendar());
	}
	
	
	private LogFile(String archiveBaseName, SeisCalendar cal) {
		// The month is zero-padded, so month 4 gives "04.txt".
		super(archiveBaseName + File.separator + Integer.toString(cal.getYear()) + File.separator + (cal.getMonth() < 10 ? "0" + cal.getMonth() : ""+ cal.getMonth()) + ".txt");
		_baseName = archiveBaseName;
        try {
            // Failures here are ignored; a later write that fails falls back to printing the text.
            this.getParentFile().mkdirs();
            this.createNewFile();
		} catch (IOException e) {}
	}
	

	
    public static void setDebug(boolean debug) {
    	_debug = debug;
    }
    
    protected void addDebug(String text) {
        if(_debug) {
            addEntry(text);
        }
    }
    protected void addDebug(StackTraceElement[] stack) {
        if(_debug) {
            addEntry(stack);
        }
    }


    protected void addEntry(String text) {
    	addEntry(this, text);

        // Mirroring happens only when createSimpleLog has produced an existing file, and each
        // mirrored write is followed by a size check.
        createSimpleLog();
        if(_simpleLog != null && _simpleLog.exists()) {
        	addEntry(_simpleLog, text);
        	trimSimpleLog();
        }
    }
    
    protected void addEntry(StackTraceElement[] stack) {        
        addEntry("Stack Trace:");
        for (StackTraceElement ele : stack) {
            addEntry(ele.toString());
        }
    }
    
    public static void add(String txt) {
        _counter++;
        
        // The counter is shared by both add overloads. After the first call creates the log and
        // resets it to 0, calls two to fifty-one raise it to 50, and the fifty-second call exceeds
        // 50 and rebuilds the instance.
        if(_log == null || _counter > 50) {
            _log = new LogFile();
            _counter = 0;
        }
        _log.addEntry(txt);
    }
    

    public static void add(StackTraceElement[] stack) {
        _counter++;
        
        if(_log == null || _counter > 50) {
            _log = new LogFile();
            _counter = 0;
        }
        _log.addEntry(stack);
    }
    

    /**
     * LogFile.add
     * @param baseName base name of the archive directory structure <baseName>/<year>/<month>.txt
     * @param txt log entry to be added
     */
    public static void add(String baseName, String txt) {
    	// Builds a fresh instance for every call, so a custom base name is never cached.
    	LogFile lf = new LogFile(baseName);
    	lf.addEntry(txt);
    }
    
    
    /**
     * The message and the stack trace go out as separate entries through the shared instance.
     */
    public static void add(String prefix, Throwable e) {
    	add(prefix + ": " + e.getMessage());
    	add(e.getStackTrace());
    }
    
    
    public static void debug(String txt) {
    	if(_debug){
    		if(_log == null) {
    			_log = new LogFile();
    		}
    		_log.addDebug(txt);
    	}
    }


    public static void addStackTrace() {
        add(Thread.currentThread().getStackTrace());
    }
    public static void debugStackTrace() {
        debug(Thread.currentThread().getStackTrace());
    }
    
    
    public static void debug(StackTraceElement[] stack) {
    	if(_debug){
    		if(_log == null) {
    			_log = new LogFile();
    		}
    		_log.addDebug(stack);
    	}
    }
    
    
    public static void debug(String baseName, String txt) {
    	LogFile lf = new LogFile(baseName);
    	lf.addDebug(txt);
    }
    
    
    protected void addDebug(File f, String text) {
        if(_debug) {
            addEntry(f, text);
        }
    }


    /**
     * Stamps text with the current time and appends it to f, opening and closing the stream on
     * every call.
     */
    protected void addEntry(File f, String text) {
        try {
        	SeisCalendar cal = new SeisCalendar();
        	String path = f.getCanonicalPath();
        	String str = cal.getDateTimeText("", true, 1) + "\t" + text + fn;
        	
        	// Comparing by reference keeps the mirrored copy from being echoed to stdout a second
        	// time.
        	if(_println && f != _simpleLog) {
        		System.out.print(str);
        	}
        	
        	if(enabled) {
        		FileOutputStream fos = new FileOutputStream(path, true);
        		DataOutputStream dos = new DataOutputStream(fos);
        		try {
        			// writeBytes writes one byte per char, keeping only the low eight bits.
        			dos.writeBytes(str);
        			dos.flush();
        		} finally {
        			dos.close();
        		}
        	}
        } catch (IOException e) {
                // On any I/O failure the text is printed instead, so the entry still appears on
                // stdout.
                System.out.println("Log:" + text);
                System.out.println(e.toString());
        }
    }

   
    /**
     * Opens in append mode; the caller owns the stream and must close it. Returns null when the
     * file can't be opened.
     */
    public PrintStream getPrintStream() {
    	PrintStream pr = null;
    	try {
    		pr = new PrintStream(new FileOutputStream(this.getCanonicalPath(), true));
    	} catch(IOException ioe) {
    		System.out.println("failed to get logfile Printstream");
    	}
    	return pr;
    }

    
    public void clear() {
    	if(this.exists()) {
    		try {
    			// Opening without append truncates the file to zero length.
    			FileOutputStream fos = new FileOutputStream(this, false);
    			fos.close();
    		} catch(IOException ioe) {
    			System.out.println("Trouble clearing file:" + this.getAbsolutePath());
    		}
    	}
    }
    
    
    private void createSimpleLog() {
    	if(_useSimpleLog) {
    		if(_simpleLog == null) {
    			_simpleLog= new File(_baseName + ".txt");
    		}
    		
    		if(_simpleLog.exists() == false) {
    			try {
    				_simpleLog.createNewFile();
    				_simpleLog.setWritable(true);
    				_simpleLog.setReadable(true);
    			} catch (IOException e) {
    				// Nulling the field makes addEntry skip mirroring, and the next entry retries
    				// creating the file.
    				_simpleLog = null;
    			}
    		}
    	}
    }

    
    private static int KEEP = 10000;

    //Once the simple log exceeds twice KEEP bytes, only its last KEEP bytes are kept
    private void trimSimpleLog() {
    	if(_simpleLog != null) {
    		int l = (int)_simpleLog.length();
    		
    		// For example, a length of 20001 gives offset 10001, so the last 10000 bytes are read.
    		if(l > KEEP * 2) {
    			byte[] b = new byte[KEEP];

    			try {
    				RandomAccessFile raf = new RandomAccessFile(_simpleLog, "rw");
    				try {
    				int offset = (l - KEEP);
    				if (offset < 0) {
    					offset = 0;
    				}
    				int keep = l - offset;
    				raf.seek(offset);
    				int n = raf.read(b, 0, keep);
    				if(n > 0) {
    					raf.seek(0);
    					raf.write(b, 0, n);
    					// Those bytes are written at the start and the file is cut to n, using the
    					// count actually read.
    					raf.setLength(n);
    				}
    				} finally {
    					raf.close();
    				}
    			} catch (IOException e) {
			    System.out.println(e.getMessage());
    			}

    		}
    	}
    }


	@Override
	public void displayText(String text) {
		addEntry(text);
		
	}


	@Override
	public void displayAlert(String text1, String text2) {
			// Both texts are written as one entry, such as "--a - b--".
			addEntry("--" + text1 + " - " + text2 + "--");
		
	}


}
