/*
 * Starts the wave-data program in one of three modes chosen from the command-line arguments. It
 * can merge the listed files into one SUDS-format output, convert a file or directory tree into a
 * chosen output format and filename scheme, or open the interactive WaveFrame window with an
 * optional file. The constructor parses the arguments into fields that run() reads later, so
 * construction must come before run(); a "-merge" argument ends the process inside the
 * constructor. The class is also the window's drag-and-drop listener: drop() picks a file-list or
 * URI-list flavor, and the helpers either open each dropped file or pass them all to the frame to
 * merge, depending on the platform-adjusted drop action.
 */
package com.garderel.eqwave;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.WaveFormat;
import com.garderel.fileformat.bulk.BulkFile;
import com.garderel.fileformat.seed.LogicalRecord;
import com.garderel.fileformat.sud.SUDS;
import com.garderel.gui.SplashFrame;
import com.garderel.gui.SplashListener;
import com.garderel.wave.SiteDataSet;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class EqWaveApp implements DropTargetListener, Runnable, SplashListener {

    /**
     * Handed to every WaveFrame this class creates and returned by getProps(), so all windows
     * share one properties object.
     */
    EqWaveProps _eqWaveProps = new EqWaveProps();

    /**
     * Passed through to WaveFrame.get; main() always supplies true.
     */
    boolean fQuitOnClose = true;
    /**
     * First positional argument: the file to open in the window, or the input file or directory in
     * conversion mode.
     */
    String fFileToOpen = null;
    /**
     * A non-null value switches run() from the window to batch conversion into this directory.
     */
    String fOutDir = null;
    /**
     * Index into FileFormatDecider.FORMATNAMES; when a format name is given but matches nothing,
     * findString stores -1 here.
     */
    int fOutputFormat = 16;
    /**
     * Index into WaveFormat.FILENAMEFORMATNAMES, which chooses how converted output files are
     * named.
     */
    int fOutputFilenameFormat = 1;
    /**
     * Created lazily by getFileChooser() and shared statically, so every caller reuses one chooser
     * and its current directory.
     */
    public static JFileChooser fFileChooser = null;
    private static final String SPLASH_URL_LINK = "https://promo.example/promotion";
    /**
     * Set by showSplash() and left null when parsing fails; splashClicked() does nothing while it
     * is null.
     */
    private static URI _adUri;

    public static void main(String[] args) {
        EqWaveApp app = new EqWaveApp(true, args);
        app.run();
    }

    /**
     * Constructs a new EqWaveApp.
     */
    public EqWaveApp(boolean quitOnClose, String[] args) {

        // These properties are set in the constructor, before run() builds any window.
        System.setProperty("apple.awt.antialiasing", "true");
        // GTK 3 for AWT too (the splash's Desktop would load GTK 2), so the JavaFX event map can start.
        System.setProperty("jdk.gtk.version", "3");


        fQuitOnClose = quitOnClose;

        // Name the software
        FileFormat.setProgramName("Waves V4.6");

        // Accepted layouts are "-merge file..." or "[-debug] file [outDir [formatName
        // [filenameFormatName]]]".
        if ((args != null) && (args.length > 0)) {
            if (args[0].equalsIgnoreCase("-merge")) {
                if (args.length == 1) {
                    System.out.println("No files specified to merge. Usage eqwave -merge file1 file2...");
                    System.exit(1);
                }
                // Copies everything after the flag, e.g. {"-merge","x","y"} becomes {"x","y"}.
                String[] files = new String[args.length-1];
                System.arraycopy(args, 1, files, 0, args.length-1);

                doMerge(files);

                // doMerge exits with status 1 on any failure, so in merge mode the constructor
                // never returns.
                System.exit(0);
            } else if (args[0].equalsIgnoreCase("-debug")) {
                LogicalRecord.DEBUG = true;
                // The other arguments follow "-debug" in their usual places.
                args = java.util.Arrays.copyOfRange(args, 1, args.length);
            }

            // After "-debug" is removed the array may be empty, so each position is
            // length-checked; e.g. {"-debug","a","b"} gives fFileToOpen "a", fOutDir "b" and
            // leaves both formats at their defaults.
            if (args.length >= 1) {
                fFileToOpen = args[0];
            }

            if (args.length >= 2) {
                fOutDir = args[1];
            }

            if (args.length >= 3) {
                // Matching ignores case, and an unknown name yields -1.
                fOutputFormat = findString(FileFormatDecider.FORMATNAMES, args[2]);
            }

            if (args.length >= 4) {
                fOutputFilenameFormat = findString(WaveFormat.FILENAMEFORMATNAMES, args[3]);
            }
        }
    }

    public void run() {

        // Show the splash unless the registration marker file exists
        File registrationFile = new File(EqWaveProps.REGISTRATION_FILEPATH);
        // The splash runs on its own thread, so startup continues while it is shown.
        if (!registrationFile.exists()) {
            showSplash();
        }


        // Conversion needs at least two arguments; with fewer, fOutDir stays null and the window
        // opens.
        if (fOutDir == null) {
            // Every catch still builds and shows the window under the default look and feel, so a
            // look-and-feel failure does not stop the window from opening.
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ClassNotFoundException e) {
                WaveFrame frame = WaveFrame.get(null, fQuitOnClose, _eqWaveProps, this);
                frame.setVisible(true);

                // A relative path is resolved against the working directory, and a path that does
                // not exist is ignored silently.
                if (fFileToOpen != null) {
                    File f = new File(fFileToOpen);
                    f = f.getAbsoluteFile();
                    if (f.exists()) {
                        frame.open(f);
                    }
                }
                return;
            } catch (InstantiationException e) {
                WaveFrame frame = WaveFrame.get(null, fQuitOnClose, _eqWaveProps, this);
                frame.setVisible(true);

                if (fFileToOpen != null) {
                    File f = new File(fFileToOpen);
                    f = f.getAbsoluteFile();
                    if (f.exists()) {
                        frame.open(f);
                    }
                }
                return;
            } catch (IllegalAccessException e) {
                WaveFrame frame = WaveFrame.get(null, fQuitOnClose, _eqWaveProps, this);
                frame.setVisible(true);

                if (fFileToOpen != null) {
                    File f = new File(fFileToOpen);
                    f = f.getAbsoluteFile();
                    if (f.exists()) {
                        frame.open(f);
                    }
                }
                return;
            } catch (UnsupportedLookAndFeelException e) {
                WaveFrame frame = WaveFrame.get(null, fQuitOnClose, _eqWaveProps, this);
                frame.setVisible(true);

                if (fFileToOpen != null) {
                    File f = new File(fFileToOpen);
                    f = f.getAbsoluteFile();
                    if (f.exists()) {
                        frame.open(f);
                    }
                }
                return;
            } catch (Throwable t) {
                WaveFrame frame = WaveFrame.get(null, fQuitOnClose, _eqWaveProps, this);
                frame.setVisible(true);

                if (fFileToOpen != null) {
                    File f = new File(fFileToOpen);
                    f = f.getAbsoluteFile();
                    if (f.exists()) {
                        frame.open(f);
                    }
                }
                // Here the window is shown first, and then the unexpected error propagates out of
                // run().
                throw t;
            }

            // Normal path, reached once the system look and feel has been installed.
            WaveFrame frame = WaveFrame.get(null, fQuitOnClose, _eqWaveProps,this);
            frame.setVisible(true);

            if (fFileToOpen != null) {
                File f = new File(fFileToOpen);
                f = f.getAbsoluteFile();
                if (f.exists()) {
                    frame.open(f);
                }
            }

        } else { // We are doing File Conversion only
            // Conversion mode creates no window, and run() returns when the conversion finishes.
            doConversion();
        }
    }

    /**
     * Show the splash screen and set up a listener to detect clicks on the splash screen.
     */
    public void showSplash() {
        // The frame gets this object as its listener, so clicks on it reach splashClicked().
        SplashFrame splash = new SplashFrame(this);
        Thread thread = new Thread(splash);
        thread.start();

        // Prepare for Open of Browser on clicking of Splash Frame.
        try {
            // If parsing fails, _adUri stays null and later clicks on the splash are ignored.
            _adUri = new URI("https://www.promo.example/promotion/");

         } catch (URISyntaxException ex) {
             System.out.println("Bad URI [" + SPLASH_URL_LINK + "]  " + ex.getMessage());
             _adUri = null;
       }

    }

    public void splashClicked(){
        // Desktop can be unsupported, e.g. on headless systems; then a click does nothing, and a
        // browse failure is only printed.
        Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
        if (desktop != null && _adUri != null) {
            try {
                desktop.browse(_adUri);
            } catch (IOException ex) {
                System.out.println("Cannot open browser for [" + _adUri.getPath() + "]");
            }
        }
   }


    /**
     * Builds the chooser only once. Under the GTK look and feel it switches to Metal briefly, so
     * the chooser gets Metal's UI, and then restores the original. If the switch to Metal throws,
     * the error is logged, fFileChooser stays null, this call returns null, and the next call
     * tries again.
     */
    public static JFileChooser getFileChooser() {
        if (fFileChooser == null) {

            if ("GTK look and feel".equals( UIManager.getLookAndFeel().getName() ) )
            {
                try {
                    LookAndFeel originalLaf = UIManager.getLookAndFeel();
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                    fFileChooser = new JFileChooser();
                    UIManager.setLookAndFeel(originalLaf);
                } catch (ClassNotFoundException ex) {
                    Logger.getLogger(EqWaveApp.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InstantiationException ex) {
                    Logger.getLogger(EqWaveApp.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(EqWaveApp.class.getName()).log(Level.SEVERE, null, ex);
                } catch (UnsupportedLookAndFeelException ex) {
                    Logger.getLogger(EqWaveApp.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
            else
            {
               fFileChooser = new JFileChooser();
            }
        }
        return fFileChooser;
    }

    // methods for the DropTargetListener interface
    public void dragEnter(DropTargetDragEvent dtde) {
        // The drag callbacks accept both copy and move so the cursor shows that a drop is allowed;
        // drop() reads the actual action.
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dragOver(DropTargetDragEvent dtde) {
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
        dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void drop(DropTargetDropEvent dtde) {

    // Get suggested action from DropTargetDropEvent
    int dropAction = dtde.getDropAction();

        // Determine which flavor to use
    DataFlavor chosen = null;
    DataFlavor[] flavors = dtde.getCurrentDataFlavors();
        String chosenName = null;
    // Flavors are matched by their human-presentable name, and the loop keeps the last match, so
    // when both kinds are offered the one later in the array wins.
    for (int i = 0; i < flavors.length; i++) {
        String name = flavors[i].getHumanPresentableName();
                if(name.equals("application/x-java-file-list") || name.equals("text/uri-list") )
        {
            chosen = flavors[i];
                    chosenName = name;
                }
    }



        // If we didn't find an appropiate flavor, punt
        if (chosen == null) {
        // A drop that offers neither a file list nor a URI list is rejected.
        dtde.dropComplete(false);
        return;
    }


    // Find the default drop point
    DropTarget dt = (DropTarget) dtde.getSource();
    Component comp = dt.getComponent();

        // The helpers receive the drop target's own component as the frame.
        WaveFrame frame = (WaveFrame)comp;



    // Search for the appropriate component to receive the drop
    while (comp != null) {
            if (comp instanceof WaveFrame) {
            break;
        }
        comp = comp.getParent();
    }

    if (comp == null) {
        System.out.println("WaveFrame not found");
        dtde.dropComplete(false);
        return;
    }


        // Dispatches on the flavor name chosen above, so only one helper runs for each drop.
        if(chosenName != null)
        {
            if( chosenName.equals("application/x-java-file-list") )
            {
                 openDroppedFileList(dtde, chosen, frame);
            }
            if( chosenName.equals("text/uri-list") )
            {
                openDroppedUriList(dtde, chosen, frame);
            }
        }

    } // End of drop event fn

    /**
     * Linear, case-insensitive search that returns the first matching index or -1; e.g. options
     * {"A","b"} with target "B" gives 1. target must be non-null because equalsIgnoreCase is
     * called on it.
     */
    public static int findString(String[] options, String target) {
        for (int i = 0; i < options.length; i++) {
            if (target.equalsIgnoreCase(options[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Folds the files, in order, into one data set through merge(), then writes it in SUDS format
     * to the merged set's filename plus ".dmx". If nothing was merged or the write fails, it
     * prints a message and exits with status 1.
     */
    public final void doMerge(String[] files) {
        SiteDataSet merged = null;

        for (String fileName : files) {
            File file = new File(fileName);
            merged = merge(merged, file);
        }

        if (merged != null) {
            // Try to write merge file.
            String filename = merged.getFilename()+".dmx";
            File f = new File(filename);
            try {
                // Output goes through a 1024-byte buffer, and close() flushes it to the file.
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f),
                        1024);
                WaveFormat format = new SUDS();
                format.write(merged, bos);
                bos.close();
            } catch (java.io.IOException e) {
                System.out.println("Failed to create merged file. " + e.getMessage());
                System.exit(1);
            }

        } else {
            System.out.println("Failed to merge any files.");
            System.exit(1);
        }
    }

    /**
     * The first non-empty result becomes the accumulator, and every later set is merged into it;
     * e.g. for files a, b, c the result is a's set after a.merge(b) and then a.merge(c). The
     * updated accumulator is returned so doMerge can pass it to the next call.
     */
    public SiteDataSet merge(SiteDataSet data, File file) {
        Throwable bad = null;

        SiteDataSet sds = null;
            try {
               sds = WaveFormat.findSiteDataSet(file);
            } catch (Throwable bfe) {
                bad = bfe;
            }

            // A read that threw and also produced no channels stops the whole process.
            if ((sds == null || sds.getChannelsNoSort().size() <= 0) && bad != null) {
                System.out.println(file.getName() + " Bad file");
                System.exit(1);
            }
            // A file that yields no data set is skipped without a message.
            if (sds != null) {
                if (data == null) {
                    data = sds;
                } else {
                    data.merge(sds);
                }
            }
        return data;
    }

    /**
     * The output path must be an existing directory, otherwise only a message is printed. An
     * IOException stops the remaining conversion, and its stack trace goes to standard output.
     */
    public void doConversion() {
        File outFile = new File(fOutDir);

        if (outFile.exists() && outFile.isDirectory()) {
            File f = new File(fFileToOpen);
            try {
                doConversion(f);
            } catch (IOException ioe) {
                ioe.printStackTrace(System.out);
            }

        } else {
            System.out.println("Output Directory \"" + fOutDir + "\" does not exist");
        }
    }

    /**
     * Recursive. A missing path is ignored, a directory has each entry converted depth-first, a
     * bulk file is split into fOutDir, and a wave file is read and rewritten in the chosen output
     * format. Any other input format, or an output format that is not a WaveFormat, is skipped
     * without a message.
     */
    public void doConversion(File f) throws IOException {
         if (!f.exists()) {
            return;
        }

         if (f.isDirectory()) {
             File[] files = f.listFiles();
             if (files == null) {
                 System.out.println("Cannot list directory \"" + f.getPath() + "\"");
                 return;
             }
             for (File file : files) {
                 doConversion(file);
            }
             return;
         }

         if (f.isFile()) {
             FileFormat ff = FileFormatDecider.getFormat(f);
             if (ff instanceof BulkFile) {
                 BulkFile.split(f, fOutDir);
                 return;
            }

             if (ff instanceof WaveFormat) {
                 WaveFormat wf = (WaveFormat) ff;
                 SiteDataSet sds = wf.getSiteDataSet(f);
                 FileFormat outFormat = FileFormatDecider.getFormat(fOutputFormat);
                 if (outFormat instanceof WaveFormat) {
                     WaveFormat outWave = (WaveFormat) outFormat;
                     // E.g. if getFilename returns "X" and the extension is "y", the output is
                     // fOutDir/X.y.
                     String filename = outWave.getFilename(sds, fOutputFilenameFormat)+ "." + outWave.getExtension();
                     File outFile = new File(fOutDir, filename);
                     outWave.write(sds, outFile);
                }

         }

         }

    }

    private void openDroppedFileList(DropTargetDropEvent dtde, DataFlavor chosen, WaveFrame frame) {
            // Shows a wait cursor over the frame while the dropped files are handled.
            frame.getGlassPane().setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR) );

            int dropAction = dtde.getDropAction();
            int sourceActions = dtde.getSourceActions();

            // The drop must be accepted before getTransferData is called on the transferable.
            dtde.acceptDrop(dropAction);

            // The platform-adjusted action chooses below between opening each file and merging
            // them all.
            dropAction = fixDropAction(dropAction);

            // Get a useful list
            AbstractList data;
            try {
                // Get drop data
                data = (AbstractList) dtde.getTransferable().getTransferData(chosen);

            } catch (java.awt.datatransfer.UnsupportedFlavorException ufe) {
                System.out.println("UnsupportedFlavorException:" + ufe.getMessage());
                dtde.dropComplete(false);
                return;
            } catch (java.io.IOException ioe) {
                System.out.println("IOException:" + ioe.getMessage());
                dtde.dropComplete(false);
                return;
            }
            // The drop is completed before the files are opened, so the drag source is released
            // before any slow loading.
            dtde.dropComplete(true);
            Iterator iter = data.iterator();

            if (dropAction == DnDConstants.ACTION_COPY) {
                    while (iter.hasNext()) {

                        Object item = iter.next();

                        File f = (File) item;
                        frame.open(f);
                    }
                } else {
                    merge(data, frame);
            }
    }

    /**
     * On Windows and macOS, MOVE becomes COPY and every other action becomes MOVE; e.g.
     * ACTION_COPY_OR_MOVE on macOS becomes MOVE. On other systems the action is returned
     * unchanged.
     */
    private int fixDropAction(int drop){
        int dropAction = drop;
        String os = System.getProperty("os.name").toLowerCase();
        // Swap copy and move on Windows and Mac
        if (os.startsWith("windows") || os.contains("mac")) {
            if (dropAction == DnDConstants.ACTION_MOVE) {
                dropAction = DnDConstants.ACTION_COPY;
            } else {
                dropAction = DnDConstants.ACTION_MOVE;
            }
        }
        return dropAction;
    }

    private void openDroppedUriList(DropTargetDropEvent dtde, DataFlavor chosen, WaveFrame frame) {
        Transferable tr = dtde.getTransferable();
        int dropAction = dtde.getDropAction();
        dtde.acceptDrop(dropAction);
        dropAction = fixDropAction(dropAction);
        LinkedList<String> filenames = new LinkedList<String>();

        try (BufferedReader read = new java.io.BufferedReader(chosen.getReaderForText(tr))) {
            String filename;
            do {
                filename = read.readLine();
                if (filename != null && filename.length() > 7) {
                    if(filename.startsWith("file://"))
                   filename = java.net.URLDecoder.decode(filename.substring(7).replace("+", "%2B"), "UTF-8");
                    if(filename.startsWith("localhost"))
                    {
                        // Drops the nine characters of "localhost", e.g. "localhost/tmp/x" becomes
                        // "/tmp/x".
                        filename = filename.substring(9);
                    }
                   filenames.add(filename);
                }
          } while (filename != null);

        } catch (UnsupportedFlavorException ufe) {
            System.out.println(ufe.getMessage());
            dtde.dropComplete(false);
            return;
        } catch (IOException e) {
            System.out.println(e.getMessage());
            dtde.dropComplete(false);
            return;
        }

        dtde.dropComplete(true);


        if (dropAction == DnDConstants.ACTION_COPY) {
            for (String filename : filenames) {
                File f = new File(filename);
                if (f.exists()) {
                    frame.open(f);
                }
            }
        } else {
            merge(filenames, frame);
        }
    }

    /**
     * Builds a File for each String or File item, judged by the suffix of its class name; items of
     * any other type leave a null entry in the array. A non-empty list is passed to the frame as
     * one merge.
     */
    private void merge(AbstractList data, WaveFrame frame){
          File[] files = new File[data.size()];
          for(int i=0; i<data.size(); i++){
            Object item = data.get(i);
            File f = null;
            if(item.getClass().getName().endsWith("String")){
            	f = new File((String)data.get(i));
            }
            if(item.getClass().getName().endsWith("File")){
           	f = (File)data.get(i);
            }

            files[i] = f;
        }
        if(files.length>0){
           frame.merge(files);
        }
        else
            if(files.length == 1)
            {
               frame.open(files[0]);
            }
    }

    /**
     * Returns the properties object shared with every window.
     */
    public EqWaveProps getProps() {
        return _eqWaveProps;
    }
}
