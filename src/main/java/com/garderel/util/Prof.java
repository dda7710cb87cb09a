/*
 * Static timing logger. When enabled, each log call prints the current time, milliseconds since
 * the previous call, the calling frame, a description and the thread id. Output goes to stdout, or
 * is appended to the file chosen by setPath. All state is static and shared across threads, so
 * deltas measure the gap between any two calls from any thread.
 */
package com.garderel.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class Prof {
    static long _t = 0;
    static boolean _enabled = false;
    static Path _p = null;
    static File _f = null;
    
    public static void zero() {
        _t = 0;
    }
    
    public static void log() {
        llog("");
    }
    
    public static void log(String description) {
        llog(description);
    }
    
    
    private static void llog(String description) {
        if(_enabled) {
            StackTraceElement [] ele =  Thread.currentThread().getStackTrace();
            
            if(ele != null && ele.length >= 3) {
                long delta = 0;
                // _t is 0 on the first call and after zero(), so the delta printed then is 0.
                if(_t > 0) {
                    delta = System.currentTimeMillis() - _t;
                }
                long id = Thread.currentThread().getId();
                String now = new SeisCalendar().getDateTimeText(0);
                if(delta >= 0) {
                    // Frame 3 is the caller of log, after getStackTrace, llog and log.
                    print(now + " - " + delta + " - " + ele[3].toString() + ": " + description + " #" + id);
                }
            }
            // The reference time moves forward on every call, so each delta covers one interval.
            _t =  System.currentTimeMillis();
        }
    }
    
    public static float[] newFloat(int n) {
        // Negative sizes, or sizes over 30,000,000 while enabled, print a stack trace. Negatives
        // are clamped to 0 so the allocation does not throw, while large sizes are still
        // allocated.
        if((_enabled && n > 30000000) || n < 0) {
            printStackTrace("Float array[" + n + "]");
            if(n < 0) {
                n = 0;
            }
        }
        return new float[n];
    }    
        
    public static void printStackTrace(String txt) {
        if(_enabled) {
            print("");
            print("Stack: " + txt);
            StackTraceElement [] e =  Thread.currentThread().getStackTrace();
            // Prints frames 2 up to min(length - 2, 4), so at most three frames; a depth of 10
            // prints frames 2 to 4.
            int n = Math.min(e.length - 2, 4);
            for(int i = 2; i <= n; i++) {
                print(e[i]);
            }
            print("");
        }        
    }
    
    public static void enable(boolean b) {
        _enabled = b;
    }
    
    public static void writeToRamdisk() {
        setPath("/mnt/ramdisk/prof.txt");
        _enabled = true;
    }
    
    public static void setPath(String path) {
        _p = Paths.get(path);
        _f = new File(path);
    }
    
    
    private static void print(Object o) {
        if(_p == null) {
            System.out.println(o);
        } else {
            // Once past 2,000,000 bytes the file is deleted, and CREATE then starts it anew
            // instead of trimming it.
            if(_f.length() > 2000000) {
                _f.delete();
            }
            String s = o.toString() + System.lineSeparator();
            byte [] b = s.getBytes();
            try {
                Files.write(_p, b, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ex) {
                System.out.println("Cant write Prof to [" + _p +"] " + ex.getMessage());
            }
        }
    }


    public static boolean isEnabled() {
        return _enabled;
    }
}
