package com.garderel.bulkgui;

import com.garderel.fileformat.FileFormat;
import com.garderel.fileformat.FileFormatDecider;
import com.garderel.fileformat.bulk.BulkFile;
import com.garderel.util.PropertyFile;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Description:Window to display the contents of a BulkFile.
 * There is a button to Select All and Extract the selected BulkFile
 * sub files into a given directory
 */

public final class BulkFileFrame extends JFrame
  implements ActionListener, ComponentListener, Runnable, WindowListener {

    File fFile = null;
    BulkFile fBulk = null;
    SubFileTable fSubFileTable = null;
    JScrollPane fScroller = null;
    PropertyFile fProps = null;
    JButton fExtractButton = new JButton("EXTRACT");
    JButton fAltButton = new JButton("Alt");
    JButton fSelectButton = new JButton("Select All");
    JPanel fWestButtonPanel = new JPanel();
    JPanel fEastButtonPanel = new JPanel();
    JPanel fBottomPanel = new JPanel(new BorderLayout());
    JLabel fInfoLabel = new JLabel("Ying Tong Idle I Po");
    JLabel fBusyLabel = null;
    /**
     * 1 means the normal reading is shown, 2 the alternate reading.
     */
    int fCurrentRead = 0;
    /**
     * This is the action being handled by the worker thread, and it is null when no action is
     * running. It is set and cleared on the event thread only.
     */
    ActionEvent fEvent = null;
    
    static final String BULK_FOLDER = "bulkfolder";
    static ImageIcon WAIT_ICON = null;

    public BulkFileFrame(File aFile, PropertyFile aProp)
      throws IOException {
        super(aFile.getName());
        // The icon is loaded once and shared by all frames.
        if (WAIT_ICON == null) {
            ClassLoader cl = this.getClass().getClassLoader();
            URL waitGif = cl.getResource("com/garderel/graphics/wait.gif");
            WAIT_ICON = new ImageIcon(waitGif);
        }
        fFile = aFile;
        fProps = aProp;
        fEastButtonPanel.add(fSelectButton);
        fWestButtonPanel.add(fAltButton);
        fEastButtonPanel.add(fExtractButton);
        fBusyLabel = new JLabel(WAIT_ICON);
        fWestButtonPanel.add(fBusyLabel);
        fBusyLabel.setVisible(false);
        fBottomPanel.add(fInfoLabel, BorderLayout.NORTH);
        fBottomPanel.add(fEastButtonPanel, BorderLayout.EAST);
        fBottomPanel.add(fWestButtonPanel, BorderLayout.WEST);
        
        fSubFileTable = new SubFileTable(null);
        
        fScroller = new JScrollPane(fSubFileTable);
        
        // The file is read before any listener is attached. A file that is not a BulkFile makes
        // the constructor throw.
        read1();
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fScroller, BorderLayout.CENTER);
        getContentPane().add(fBottomPanel, BorderLayout.SOUTH);
        setLocation(50, 50);
        setSize(420, 400);
        
        this.addWindowListener(this);
        this.addComponentListener(this);
        fExtractButton.addActionListener(this);
        fAltButton.addActionListener(this);
        fSelectButton.addActionListener(this);
    }

    
    public void setVisible(boolean aFlag) {
        // Hiding first means a call with true re-shows a frame that is already visible. Setting
        // NORMAL restores the frame when it is iconified.
        super.setVisible(false); //Note this always goes invisible
        super.setVisible(aFlag); //Sometimes it comes back visible
        if (aFlag) {
            setState(Frame.NORMAL);
        }
    }

    public String setInfo() {
        String info = " ";
        if (fBulk != null) {
            info = info + fBulk.getSubFiles().size() + " files, ";
            // Total size, block size and version are shown only for the normal reading. The
            // alternate reading shows just the file count.
            if (fCurrentRead == 1) {
                info = info + fBulk.getTotalNumKb() + "kb, ";
                info = info + "Block Size " + fBulk.getBlockSize() +
                  "bytes, ";
                info = info + "Version " + fBulk.getVersion();
                info = info + ", NORMAL Reading";
            }
            else {
                info = info + "ALTERNATE Reading";
            }
        }
        fInfoLabel.setText(info);
        return info;
    }
    
/********************************************************************/

/**
 * Window and component event handlers
 */
    public void windowClosing(WindowEvent e) {
    }
    public void windowOpened(WindowEvent e) {
    }
    public void windowClosed(WindowEvent e) {
    }
    public void windowIconified(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowDeactivated(WindowEvent e) {
    }
    public void componentResized(ComponentEvent e) {
    }
    public void componentMoved(ComponentEvent e) {
    }
    public void componentShown(ComponentEvent e) {
    }
    public void componentHidden(ComponentEvent e) {
    }
    public void actionPerformed(ActionEvent aE) {
        // Only one action runs at a time. Clicks that arrive while a worker thread still holds
        // fEvent are dropped until run() has it cleared on the event thread.
        if (fEvent != null) {
            return;
        }
        fEvent = aE;
        // The work runs on its own thread so the event thread can repaint the busy icon during
        // long reads and writes. That thread hands every use of Swing to the event thread.
        Thread t = new Thread(this);
        t.start();
    }
    public void run() {
        try {
            // See if it was selectAll
            if (fEvent.getSource() == fSelectButton) {
                onEventThread(fSubFileTable::selectAll);
            }
            // Check for extract
            if (fEvent.getSource() == fExtractButton) {
                extract();
            }
            if (fEvent.getSource() == fAltButton) {
                alt();
            }
        } catch (IOException ioe) {
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, ioe.getMessage(),
                          "ERROR",
                          JOptionPane.WARNING_MESSAGE));
        }
        // This is also reached after an IOException, so the busy icon is hidden and new clicks are
        // accepted again, both on the event thread after any error message.
        SwingUtilities.invokeLater(() -> {
            fBusyLabel.setVisible(false);
            fEvent = null;
        });
    }

    /**
     * Swing may only be used on the event thread, and run() works on its own thread: this does
     * aWork on the event thread, at once when already there, and waits for its answer.
     */
    <T> T onEventThread(Callable<T> aWork)
            throws IOException {
        FutureTask<T> task = new FutureTask<T>(aWork);
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        }
        else {
            SwingUtilities.invokeLater(task);
        }
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IOException(e);
        }
    }
    void onEventThread(Runnable aWork)
            throws IOException {
        onEventThread(Executors.callable(aWork));
    }

    public void read1()
            throws IOException {
        // The mode is set before reading, so alt() treats the frame as being in normal mode even
        // when this read throws.
        fCurrentRead = 1;
        if (fFile != null) {
            InputStream is = FileFormat.getInputStream(fFile);
            FileFormat ff = FileFormatDecider.getFormat(is);
            
            if (ff instanceof BulkFile) {
                fBulk = (BulkFile) ff;
            }
            else {
                throw new IOException("File is not a BulkFile.  read1");
            }
            System.gc();
            fBulk.read(is);
            onEventThread(() -> {
                fSubFileTable.setSubFiles(fBulk.getSubFiles());
                setInfo();
                fSubFileTable.selectAll();
            });
        }
        else {
            throw new IOException("Null fFile in BulkFileFrame.read1()");
        }
    }

    public void extract()
            throws IOException {
        String bulkFolder = "";
        if (fProps != null) {
            bulkFolder = fProps.getStr(BULK_FOLDER, bulkFolder);
        }
        JFileChooser chooser = onEventThread(() -> new JFileChooser());
        File f = new File(bulkFolder);
        System.out.println("DefaultFile:" + f.getAbsolutePath() + " ** " + f.getName());
        int returnVal = onEventThread(() -> {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setCurrentDirectory(f);
            return chooser.showSaveDialog(this);
        });
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File d = onEventThread(chooser::getSelectedFile);
            String path = d.getPath();
            // If the chooser returns something that is not a directory, its parent folder is used
            // instead.
            if (!d.isDirectory()) {
                path = d.getParent();
            }
            onEventThread(() -> fBusyLabel.setVisible(true));
            int[] selRows = onEventThread(fSubFileTable::getSelectedRows);
            // A fresh stream over the file is opened for writing. The selected table row indices
            // are passed straight through as sub file positions.
            InputStream is = FileFormat.getInputStream(fFile);
            fBulk.writeSubFiles(path, selRows, is);
            onEventThread(() -> fBusyLabel.setVisible(false));
            if (fProps != null) {
                // The folder is remembered only after the write returns, so the next chooser opens
                // in the last folder used.
                fProps.put(BULK_FOLDER, path);
            }
            
            onEventThread(() -> JOptionPane.showMessageDialog(this, "" + selRows.length +
                              " Files Extracted", "DONE",
                              JOptionPane.INFORMATION_MESSAGE));
        }
    }

    public void read2()
            throws IOException {
        fCurrentRead = 2;
        if (fFile != null) {
            InputStream is = FileFormat.getInputStream(fFile);
            FileFormat ff = FileFormatDecider.getFormat(is);
            
            if (!(ff instanceof BulkFile)) {
                throw new IOException("File is not a BulkFile. read2");
            }
            // Keep the block size found by the normal reading
            short bs = fBulk.getBlockSize();
            // The block size has to be taken from the previous fBulk before it is replaced here.
            // This relies on read1 having set fBulk, which the constructor guarantees.
            fBulk = (BulkFile) ff;
            fBulk.read2(is);
            // This is applied after read2 so that the size kept from the normal reading is the one
            // left in effect.
            fBulk.setBlockSize(bs);
            System.gc();
            onEventThread(() -> {
                fSubFileTable.setSubFiles(fBulk.getSubFiles());
                setInfo();
                fSubFileTable.selectAll();
            });
        }
        else {
            throw new IOException("Null fFile in BulkFileFrame.  read2");
        }
    }
    public void alt()
            throws IOException {
        onEventThread(() -> fBusyLabel.setVisible(true));

        // This toggles between the two readings. The button label names the mode that the next
        // click switches to.
        if (fCurrentRead == 2) {
            read1();
            onEventThread(() -> fAltButton.setText("Alt"));
        }
        else {
            read2();
            onEventThread(() -> fAltButton.setText("Norm"));
        }
        onEventThread(() -> fBusyLabel.setVisible(false));
        fScroller.repaint();
    }
}
