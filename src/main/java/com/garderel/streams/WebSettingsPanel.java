/*
 * Swing settings panel that chooses how the web page is published: off, served by an embedded HTTP
 * server, or written to a directory, plus the port, password, directory and a station-code flag.
 * load must run before store, the link clicks or any port edit, because it creates the WebProps
 * wrapper, keeps the LSHttp reference and registers the port listener that updateUrl,
 * updateErrMessage and store rely on. load copies saved values into the widgets, and store writes
 * them back into WebProps, into LSHttp's static settings and into the live props, then starts or
 * stops the server. The radio buttons and the port listener keep the highlighted border and the
 * two link labels in step with edits, and clicking a link label stores the settings before opening
 * a browser.
 */
package com.garderel.streams;

import com.garderel.props.WebProps;
import com.garderel.util.PropertyFile;

import java.awt.Color;
import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class WebSettingsPanel extends javax.swing.JPanel
{
    /**
     * setMethod gives the panel of the chosen method FAT_BORDER and the other two THIN_BORDER, so
     * the selected option stands out.
     */
    static final LineBorder FAT_BORDER = new LineBorder(Color.BLACK, 2);
    static final LineBorder THIN_BORDER = new LineBorder(Color.LIGHT_GRAY, 2);
    
    /**
     * Null until load wraps the PropertyFile; store and the link handlers dereference it.
     */
    WebProps _props = null;
    /**
     * Held so store can start or stop the server and updateErrMessage can read its current error
     * text.
     */
    LSHttp _http = null;

    /**
     * Builds the widgets only; the saved values are shown once load is called.
     */
    public WebSettingsPanel()
    {
        initComponents();
    }
    
    /**
     * Creates a fresh WebProps over the given PropertyFile on every call, then fills each widget
     * from it; _http is assigned before updateUrl because updateUrl ends by reading the server's
     * error message.
     */
    public void load(PropertyFile props, LSHttp http) 
    {
        _props = new WebProps(props);
        _http = http;
        
        // Selects the matching radio and thickens its panel border; the radio's action listener
        // does not fire here, so nothing else runs.
        setMethod(_props.getMethod());
        
        // Port
        String port = ""+ _props.getPort();
        // The int port becomes text by concatenation, so 8080 shows as "8080".
        portField.setText(port);

        String pwd = _props.getPassword();
        // The password field masks the text it is given.
        passwordField.setText(pwd);

        // Output dir
        String dir = _props.getDir();
        _dirField.setText(dir);
        
        // This flag is read from the live props rather than from WebProps, and store writes it
        // back to the same place.
        _stationCodeCheck.setSelected(StreamsFrame.getLiveProps().getShowStationCode());
        
        // Fills both link labels from the port text set above and refreshes the error label.
        updateUrl();
        
        // Registered after the port text is filled in, so loading calls updateUrl only once above; the
        // link labels follow later edits to the port field. Every insert, remove or attribute
        // change rebuilds both URLs and refreshes the error text.
        portField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent e)
            {
                portChange();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                portChange();
            }

            @Override
            public void insertUpdate(DocumentEvent e)
            {
                portChange();
            }
            
            // Shared by all three document callbacks, so typing, deleting or a formatter rewrite
            // each rebuild both URLs.
            public void portChange()
            {
                updateUrl();
            }
        });
    }
    
    /**
     * Pushes each setting into both WebProps and the static LSHttp configuration, in the order
     * method, port, password, directory, station flag, then starts or stops the server.
     */
    public void store()
    {
        int method = getMethod();
        _props.setMethod(method);
        LSHttp.setMethod(method);
        
        String portStr = portField.getText();
        // parseInt throws NumberFormatException on empty or non-numeric text; the method has by
        // then been saved, while the port, password, directory and flag are not.
        int port = Integer.parseInt(portStr);
        _props.setPort(port);
        
        // getPassword returns a char array, so it is turned into a String for both stores.
        String pwd = new String(passwordField.getPassword());
        _props.setPassword(pwd);
        LSHttp.setPassword(pwd);
        
        String dir = _dirField.getText();
        _props.setDir(dir);
        LSHttp.setDir(dir);
        
        StreamsFrame.getLiveProps().setShowStationCode(_stationCodeCheck.isSelected());
        
        // 1 = embedded web server
        if (method == 1)
        {
            // The server is started on the port just parsed; the error label is refreshed
            // afterwards in both branches so any message produced by start or stop is shown.
            _http.start(port);
            updateErrMessage();
        }
        else
        {
            _http.stop();
            updateErrMessage();
        }
    }
    
    /**
     * The status page URL is always the embedded URL with "/status.html" appended, so the two
     * labels share the same host and port.
     */
    private void updateUrl()
    {
        String url = getEmbeddedUrl();
        _embeddedLinkLabel.setText(url);
        _statusLinkLabel.setText(url + "/status.html");
        updateErrMessage();
        
    }
    
    /**
     * Empty text falls back to "8080" so the URL stays well formed; other text is returned as
     * typed, not checked as a number.
     */
    public String getPort()
    {
        String port = portField.getText();
        if (port == null || port.length() == 0)
        {
            port = "8080";
        }
        
        return port;
    }
    
    /**
     * Walks every address of every network interface and keeps an IPv4 one, preferring anything
     * over loopback; with no IPv4 address at all, or if enumeration fails before finding one, the
     * host stays "localhost".
     */
    public String getEmbeddedUrl()
    {
        String best = "localhost";
        try
        {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();)
            {
                NetworkInterface n = e.nextElement();
                for (Enumeration<InetAddress> ee = n.getInetAddresses(); ee.hasMoreElements();)
                {
                    InetAddress i = ee.nextElement();
                    String addr = i.getHostAddress();
                    // Only addresses without a colon are considered, which leaves out IPv6 text
                    // forms.
                    if (! addr.contains(":"))
                    {
                        // The first IPv4 address seen replaces "localhost", whatever it is,
                        // including loopback.
                        if (best.equals("localhost"))
                        {
                            best = addr;
                        }
                        // Once best holds loopback, any later different IPv4 address replaces it;
                        // a non-loopback best is never replaced. For example, seeing loopback then
                        // a LAN address A yields A, and seeing A then loopback also yields A.
                        if (best.equals("127.0.0.1"))
                            if (! best.equals(addr))
                                best = addr;
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure during enumeration is only printed to standard output, and the URL is
            // built from whatever host was found so far.
            System.out.println(t.getMessage()); 
            t.printStackTrace(System.out); 
        }        
        String url = "http://" + best +
                ":" + getPort() + 
                "/streams";
        return url;
    }
    
    // 0 = off, 1 = embedded web server, 2 = write to directory
    public int getMethod()
    {
        // Codes match setMethod and the check for 1 in store; if no radio is selected, which the
        // button group allows before setMethod runs, the result is 0.
        if (_embeddedRadio.isSelected())
        {
            return 1;
        }
        else if (_writeRadio.isSelected())
        {
            return 2;
        }
        return 0;
    }

    /**
     * Resets all three borders to thin, then selects the radio and thickens the panel for the
     * code. Any code other than 0, 1 or 2 takes the default branch and so selects Off.
     */
    public void setMethod(int method)
    {
        // These defaults are what the default case leaves in place.
        JRadioButton but = _offRadio;
        JPanel pan = _offPanel;
        
        _offPanel.setBorder(THIN_BORDER);
        _embeddedPanel.setBorder(THIN_BORDER);
        _writePanel.setBorder(THIN_BORDER);
        
        switch (method)
        {
            case 0:
                but = _offRadio;
                pan = _offPanel;
                break;

            case 1:
                but = _embeddedRadio;
                pan = _embeddedPanel;
                break;

            case 2:
                but = _writeRadio;
                pan = _writePanel;
                break;
        
            default:
                break;
        }
        
        // Selecting one button of the shared ButtonGroup deselects the other two, and setSelected
        // does not fire the action listeners, so setMethod is not re-entered.
        but.setSelected(true);
        pan.setBorder(FAT_BORDER);
    }
    
    /**
     * Creates every widget, puts the three method radios in one ButtonGroup so only one can be
     * selected, wires the listeners and lays out the three bordered option panels.
     */
    private void initComponents()
    {
        _webGroup = new javax.swing.ButtonGroup();
        jLabel1 = new javax.swing.JLabel();
        _offPanel = new javax.swing.JPanel();
        _offRadio = new javax.swing.JRadioButton();
        _embeddedPanel = new javax.swing.JPanel();
        _embeddedRadio = new javax.swing.JRadioButton();
        jLabel2 = new javax.swing.JLabel();
        _embeddedLinkLabel = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        passwordField = new javax.swing.JPasswordField();
        portField = new javax.swing.JFormattedTextField();
        errLabel = new javax.swing.JLabel();
        _statusLinkLabel = new javax.swing.JLabel();
        _writePanel = new javax.swing.JPanel();
        _writeRadio = new javax.swing.JRadioButton();
        _dirField = new javax.swing.JTextField();
        _dirButton = new javax.swing.JButton();
        _stationCodeCheck = new javax.swing.JCheckBox();

        // Derives a bold copy of the label's own font, keeping its family and size.
        jLabel1.setFont(jLabel1.getFont().deriveFont(jLabel1.getFont().getStyle() | java.awt.Font.BOLD));
        jLabel1.setText("Web Page:");

        // All three option panels start with a black width-2 border until load calls setMethod to
        // thin the unchosen ones.
        _offPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));

        _webGroup.add(_offRadio);
        _offRadio.setFont(_offRadio.getFont().deriveFont(_offRadio.getFont().getStyle() | java.awt.Font.BOLD));
        _offRadio.setText("Off");
        _offRadio.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                _offRadioActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout _offPanelLayout = new javax.swing.GroupLayout(_offPanel);
        _offPanel.setLayout(_offPanelLayout);
        _offPanelLayout.setHorizontalGroup(
            _offPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(_offPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_offRadio)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        _offPanelLayout.setVerticalGroup(
            _offPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(_offPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_offRadio)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        _embeddedPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));

        _webGroup.add(_embeddedRadio);
        _embeddedRadio.setFont(_embeddedRadio.getFont().deriveFont(_embeddedRadio.getFont().getStyle() | java.awt.Font.BOLD));
        _embeddedRadio.setText("Embedded Web Server");
        _embeddedRadio.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                _embeddedRadioActionPerformed(evt);
            }
        });

        jLabel2.setText("Port:");

        _embeddedLinkLabel.setFont(_embeddedLinkLabel.getFont());
        _embeddedLinkLabel.setForeground(Color.BLUE);
        // updateUrl overwrites this text during load with the address found on this machine.
        _embeddedLinkLabel.setText("http://192.168.0.123:8080/streams");
        // A JLabel has no click action of its own, so a mouse listener and the hand cursor make it
        // behave like a link.
        _embeddedLinkLabel.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                _embeddedLinkLabelMouseClicked(evt);
            }
        });
        _embeddedLinkLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));

        jLabel3.setText("Password:");

        passwordField.setColumns(16);

        portField.setColumns(6);
        // The pattern "###0" has no grouping separator, so a port like 8080 is shown as "8080"
        // rather than "8,080", which keeps parseInt in store able to read it.
        portField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("###0"))));
        // load replaces this initial port with the saved one.
        portField.setText("8080");

        // Shown in red; updateErrMessage replaces the "Error" text with the server's message.
        errLabel.setForeground(new java.awt.Color(210, 49, 49));
        errLabel.setText("Error");

        _statusLinkLabel.setFont(_statusLinkLabel.getFont());
        _statusLinkLabel.setForeground(Color.BLUE);
        _statusLinkLabel.setText("http://192.168.0.123:8080/streams/status.html");
        _statusLinkLabel.addMouseListener(new java.awt.event.MouseAdapter()
        {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                _statusLinkLabelMouseClicked(evt);
            }
        });
        _statusLinkLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));

        javax.swing.GroupLayout _embeddedPanelLayout = new javax.swing.GroupLayout(_embeddedPanel);
        _embeddedPanel.setLayout(_embeddedPanelLayout);
        _embeddedPanelLayout.setHorizontalGroup(
            _embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(_embeddedPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(_embeddedPanelLayout.createSequentialGroup()
                        .addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(_embeddedLinkLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(errLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(_statusLinkLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 781, Short.MAX_VALUE)
                            .addGroup(_embeddedPanelLayout.createSequentialGroup()
                                .addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(_embeddedRadio)
                                    .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
                    .addGroup(_embeddedPanelLayout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(_embeddedPanelLayout.createSequentialGroup()
                        .addGroup(_embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(portField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        );
        _embeddedPanelLayout.setVerticalGroup(
            _embeddedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, _embeddedPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_embeddedRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(portField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_embeddedLinkLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_statusLinkLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(errLabel)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        _writePanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));

        _webGroup.add(_writeRadio);
        _writeRadio.setFont(_writeRadio.getFont().deriveFont(_writeRadio.getFont().getStyle() | java.awt.Font.BOLD));
        _writeRadio.setText("Write Web Page To Directory");
        _writeRadio.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                _writeRadioActionPerformed(evt);
            }
        });

        _dirField.setColumns(30);
        // load replaces this initial directory with the saved one.
        _dirField.setText("C:\\webserver\\html\\streams");

        _dirButton.setText("Select");
        _dirButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                _dirButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout _writePanelLayout = new javax.swing.GroupLayout(_writePanel);
        _writePanel.setLayout(_writePanelLayout);
        _writePanelLayout.setHorizontalGroup(
            _writePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(_writePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(_writePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(_writeRadio)
                    .addGroup(_writePanelLayout.createSequentialGroup()
                        .addComponent(_dirField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(_dirButton)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        _writePanelLayout.setVerticalGroup(
            _writePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(_writePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(_writeRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(_writePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(_dirField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(_dirButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        _stationCodeCheck.setText("Show Station Code (Intensity web page only)");

        // The outer layout stacks the heading, the station-code checkbox and the three option
        // panels top to bottom, each panel stretched to the full width.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(_embeddedPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addComponent(_stationCodeCheck))
                            .addComponent(jLabel1))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(_offPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(_writePanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addComponent(_stationCodeCheck)
                .addGap(8, 8, 8)
                .addComponent(_offPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_embeddedPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(_writePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * The URL is built before store runs, so it reflects the current port text; store then applies
     * every setting, starting the server when method 1 is selected, before the browser opens.
     */
    private void _embeddedLinkLabelMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event__embeddedLinkLabelMouseClicked
    {//GEN-HEADEREND:event__embeddedLinkLabelMouseClicked
        String url = getEmbeddedUrl();
        try
        {
            store();
            updateErrMessage();
            com.garderel.net.Browser.open(url);
        } 
        catch (Exception e)
        {
            // Any exception from store or from opening the browser, including a bad port number,
            // lands here; the input dialog shows the URL in an editable field so the user can copy
            // it.
            JOptionPane.showInputDialog(null, "Opening Browser failed: " + e.getMessage() + ".\nHere is the URL:", url);
        } 
    }//GEN-LAST:event__embeddedLinkLabelMouseClicked

    /**
     * Lets the user replace the output directory through a folder chooser.
     */
    private void _dirButtonActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event__dirButtonActionPerformed
    {//GEN-HEADEREND:event__dirButtonActionPerformed
        doSelect(_dirField);
    }//GEN-LAST:event__dirButtonActionPerformed

    /**
     * The radio handlers only change the selection and borders; the chosen method is saved and
     * applied only when store runs.
     */
    private void _offRadioActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event__offRadioActionPerformed
    {//GEN-HEADEREND:event__offRadioActionPerformed
        setMethod(0);
    }//GEN-LAST:event__offRadioActionPerformed

    private void _embeddedRadioActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event__embeddedRadioActionPerformed
    {//GEN-HEADEREND:event__embeddedRadioActionPerformed
        setMethod(1);
    }//GEN-LAST:event__embeddedRadioActionPerformed

    private void _writeRadioActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event__writeRadioActionPerformed
    {//GEN-HEADEREND:event__writeRadioActionPerformed
        setMethod(2);
    }//GEN-LAST:event__writeRadioActionPerformed

    private void _statusLinkLabelMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event__statusLinkLabelMouseClicked
    {//GEN-HEADEREND:event__statusLinkLabelMouseClicked
        // Same steps as the embedded link, but for the status page under the same base URL.
        String url = getEmbeddedUrl() + "/status.html";
        try
        {
            store();
            updateErrMessage();
            com.garderel.net.Browser.open(url);
        } 
        catch (Exception e)
        {
            JOptionPane.showInputDialog(null, "Opening Browser failed: " + e.getMessage() + ".\nHere is the URL:", url);
        } 
    }//GEN-LAST:event__statusLinkLabelMouseClicked

    /**
     * Reads _http, so it can only run after load has set it.
     */
    private void updateErrMessage()
    {
        errLabel.setText(_http.getErrMessage());
    }
    
    // Let user select a directory
    private void doSelect(JTextField field)
    {
        String original = field.getText();
        String tail = Streams.HUB_PROPS.getPathTail(original);
        String dir = Streams.HUB_PROPS.getPathBase(original);

        JFileChooser chooser = new JFileChooser(dir);
        // Directory mode means the selected File is a folder path, which becomes the new base.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = chooser.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) 
        {
            File f = chooser.getSelectedFile();
            if (f != null)
            {
                String newPath = f.getPath();
                // Every literal occurrence of the user's home directory is replaced with "%U"; a
                // home of H and a chosen folder H/site become "%U/site" before the tail is
                // appended.
                String newerPath = newPath.replace(System.getProperty("user.home"), "%U");
                newerPath = newerPath + tail;
                field.setText(newerPath);
            }
        }
    }

    /**
     * All of these widget fields are created in initComponents, which the constructor runs, so
     * they are non-null once the panel exists.
     */
    private javax.swing.JTextField _dirField;
    private javax.swing.JButton _dirButton;
    private javax.swing.JLabel _embeddedLinkLabel;
    private javax.swing.JRadioButton _embeddedRadio;
    private javax.swing.JPanel _embeddedPanel;
    private javax.swing.JRadioButton _offRadio;
    private javax.swing.JPanel _offPanel;
    private javax.swing.JCheckBox _stationCodeCheck;
    private javax.swing.JLabel _statusLinkLabel;
    private javax.swing.ButtonGroup _webGroup;
    private javax.swing.JRadioButton _writeRadio;
    private javax.swing.JPanel _writePanel;
    private javax.swing.JLabel errLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JFormattedTextField portField;
}
