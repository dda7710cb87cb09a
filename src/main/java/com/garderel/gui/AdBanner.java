package com.garderel.gui;

import com.garderel.util.PropertyFile;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

/**
 * Fetch the ad image from the web and if there is a problem show the default.
 * 
 */
public class AdBanner extends JPanel {
  /**
   * Classpath prefix for resources packaged with the application, not a file system path.
   */
  public static final String DEFAULT_PACKAGE_URL = "com/garderel/graphics/";

  public static final String ADVERT_IMAGE_URL = "http://images.example/images/";

  public static final String BANNER = "banner.gif";
  public static final String BANNER_URL = ADVERT_IMAGE_URL + BANNER;
  /**
   * Local copy of the banner, kept in the folder named by PropertyFile; this file is what gets
   * displayed.
   */
  public static final String BANNER_PATH = PropertyFile.DEFAULT_EQSUITE_FOLDER + BANNER;
  public static final String AD_URL = "https://www.promotion.example/promotion/";

  public static final String BANNER_DEFAULT_PACKAGE_URL = DEFAULT_PACKAGE_URL + BANNER;

  private String _imgUrl; // the URL path of the image.
  private String _imgPath; // the pathname of the image.
  private String _packageUrl;
  private URI _adUri; // the URI of the image advertisement.
  private ImageIcon _icon = null;
  private JButton _imgButton;

  /**
   * Constructs an ad banner from the defaults.
   */
  public AdBanner() {
    this(BANNER_URL, BANNER_PATH, BANNER_DEFAULT_PACKAGE_URL, AD_URL);
  }

  /**
   * Constructor with initialized parameters.
   * 
   * @param imgUrl The URL of the image.
   * @param imgPath The pathname of the image;
   * @param packageUrl The local resource of the image.
   * @param adUrl The URL of the advertisement web site.
   */
  public AdBanner(String imgUrl, String imgPath, String packageUrl, String adUrl) {
    // The button must exist before setWidth or fetchImage run, since both set its icons.
    initComponents();
    init(imgUrl, imgPath, packageUrl, adUrl);
  }

  /**
   * Initialize this component. The button icon is set up when the width is set.
   * 
   * @param imgUrl The URL of the image.
   * @param imgPath Pathname of the image.
   * @param packageUrl The local resource of the image.
   * @param adUrl The URL of the advertisement web site.
   */
  public final void init(String imgUrl, String imgPath, String packageUrl, String adUrl) {
    _imgUrl = imgUrl;
    _imgPath = imgPath;
    _packageUrl = packageUrl;

    try {
      // A malformed ad address leaves _adUri null, and clicking the banner then does nothing.
      _adUri = new URI(adUrl);
    } catch (URISyntaxException ex) {
      System.out.println("Bad URI [" + adUrl + "]  " + ex.getMessage());
      _adUri = null;
    }
  }

  /**
   * Resets the width of this component to the default width.
   */
  public void resetWidth() {
    setWidth(300); // the default icon width
  }

  /**
   * Resets the width of this component. The height is determined as 2/10 of the width to maintain
   * the aspect ratio of the image. The image is resized as well, to fit this frame.
   * 
   * @param w The width in pixels.
   */
  public void setWidth(int w) {
    // Nothing is sized until init has stored an image URL.
    if (_imgUrl != null) {
      // Height is one fifth of the width, e.g. 300 gives 60, matching the 300x60 used by the
      // layout and fetchImage. Integer division truncates, so 302 also gives 60.
      int h = w * 6 / 30;
      Dimension dim = new Dimension(w, h);
      setSize(dim);
      setPreferredSize(dim);

      _imgButton.getBorder();
      // Widths below 5 give a height of 0, so tiny or negative sizes skip scaling and keep the old
      // icon.
      if ((w > 0) && (h > 0)) {
        // Scales the local file at _imgPath, not the remote image.
        ImageIcon scaled = new MultiResolutionIcon(_imgPath, w, h);
        _imgButton.setIcon(scaled);
        // The selected icon is a 20% brighter copy, then rescaled to exactly w by h.
        ImageIcon brighter = ResizableButton.brighterIcon(scaled, 1.2f);
        _imgButton.setSelectedIcon(brighter);

        // Now reset the size of the image to properly fit the frame.
        Image brighterFitted = brighter.getImage().getScaledInstance(w, h,
            java.awt.Image.SCALE_SMOOTH);
        _imgButton.setSelectedIcon(new ImageIcon(brighterFitted));
      }
    }
  }

  /**
   * This method is called from within the constructor to initialize the form. WARNING: Do NOT
   * modify this code. The content of this method is always regenerated by the Form Editor.
   */
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {//GEN-BEGIN:initComponents
    this._imgButton = new JButton();

    setBorder(new LineBorder(new Color(204, 204, 204), 0, true));

    this._imgButton.setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204), 0));
    this._imgButton.setBorderPainted(false);
    this._imgButton.setContentAreaFilled(false);
    this._imgButton.setMargin(new Insets(0, 0, 0, 0));
    this._imgButton.setVerticalAlignment(SwingConstants.TOP);
    this._imgButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt) {
        _imgButtonActionPerformed(evt);
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(this._imgButton,
            GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
    layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(this._imgButton, GroupLayout.DEFAULT_SIZE, 60, Short.MAX_VALUE));
  }// </editor-fold>//GEN-END:initComponents

  private void _imgButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event__imgButtonActionPerformed
    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
    if ((desktop != null) && (_adUri != null)) {
      try {
        desktop.browse(_adUri);
      } catch (IOException ex) {
        System.out.println("Cannot open browser for [" + _adUri.getPath() + "]");
      }
    }
  }//GEN-LAST:event__imgButtonActionPerformed


  /**
   * Fetch the image specified by the URL.
   */
  public void fetchImage() {
    // The download runs on its own thread so slow network access does not hold up the caller.
    Thread t = new Thread("FetchImage " + _imgUrl) {

      @Override
      public void run() {
        fetchImage(_imgUrl, _imgPath, _packageUrl);
        // Loads whatever is now at _imgPath: the new download, the restored backup or the packaged
        // default.
        _icon = new MultiResolutionIcon(_imgPath, 300, 60);
        _imgButton.setIcon(_icon);
        ImageIcon brighter = ResizableButton.brighterIcon(_icon, 1.2f);
        _imgButton.setSelectedIcon(brighter);
      }
    };

    t.start();
  }

  /**
   * Fetch the ad image specified by the URL.
   * 
   * @param urlStr The URL string for the ad image.
   * @param path The pathname for the image.
   * @param defaultUrl The URL for the default image.
   */
  public static void fetchImage(String urlStr, String path, String defaultUrl) {
    // A null URL is replaced by the default resource name.
    if (urlStr == null) {
      urlStr = defaultUrl;
    }

    InputStream urlStream;
    File f = new File(path);
    // mkdir creates only the last directory level, so the folder above it must already exist.
    if (!f.getParentFile().exists()) {
      f.getParentFile().mkdir();
    }
    try {
      URL url = new URL(urlStr);
      // The scheme is chosen by string prefix; any URL not starting with "https" takes the plain
      // HTTP path.
      if (urlStr.startsWith("https")) {
        urlStream = fetchImageHttps(url, f, path, defaultUrl);
      } else {
        urlStream = fetchImageHttp(url, f, path, defaultUrl);
      }
      // On a null stream writeFile only logs, so the existing local file stays in place.
      writeFile(path, f, urlStream);
    } catch (MalformedURLException ex) {
      System.out.println("AdBanner.fetchImage malformedUrl:" + urlStr);
      System.out.println(ex.getMessage());
    }
  }

  /**
   * Performs a secure HTTP fetch.
   * 
   * @param url The URL of the advertisement image.
   * @param f A file handler.
   * @param path The pathname of the advertisement image.
   * @param defaultUrl The resource of the default image.
   * 
   * @return The image input stream, the default image's on failure, or null.
   */
  private static InputStream fetchImageHttps(URL url, File f, String path, String defaultUrl) {
    InputStream urlStream;
    try {
      HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

      // Install a TLSv1.3 context with the default trust managers
      try {
        // Null key and trust managers make init use the platform defaults.
        SSLContext sc = SSLContext.getInstance("TLSv1.3");
        sc.init(null, null, new SecureRandom());
        System.out.println(sc.getProtocol());
        // This replaces the default SSL socket factory for the whole process.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
      } catch (KeyManagementException | NoSuchAlgorithmException ex) {
        System.out.println("TLSv1.3 not available: " + ex.getMessage());
      }

      // The login is given to this connection alone, and only when the banner's own host asks.
      con.setAuthenticator(new Authenticator() {

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
          if (!url.getHost().equalsIgnoreCase(getRequestingHost())) return null;
          return new PasswordAuthentication("user", "pass".toCharArray());
        }
      });

      // Replaces the process-wide cookie handler with one that accepts all cookies.
      CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

      // The connection is made here; network errors and HTTP error statuses raise IOException and
      // switch to the packaged default.
      urlStream = con.getInputStream();

    } catch (IOException ex) {
      System.out.println(ex.getMessage());
      try {
        // Resolved through the system class loader; a missing resource gives null, which writeFile
        // only logs.
        urlStream = ClassLoader.getSystemClassLoader().getResourceAsStream(defaultUrl);
      } catch (Exception e) {
        urlStream = null;
      }
    }
    return urlStream;
  }

  /**
   * Performs a HTTP fetch.
   * 
   * @param url The URL of the advertisement image.
   * @param f A file handler.
   * @param path The pathname of the advertisement image.
   * @param defaultUrl The resource of the default image.
   * 
   * @return The image input stream, the default image's on failure, or null.
   */
  private static InputStream fetchImageHttp(URL url, File f, String path, String defaultUrl) {
    InputStream urlStream;
    try {
      HttpURLConnection con = (HttpURLConnection) url.openConnection();

      // Replaces the process-wide cookie handler with one that accepts all cookies.
      CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

      urlStream = con.getInputStream();

    } catch (IOException ex) {
      System.out.println(ex.getMessage());
      try {
        // Resolved through the system class loader; a missing resource gives null, which writeFile
        // only logs.
        urlStream = ClassLoader.getSystemClassLoader().getResourceAsStream(defaultUrl);
      } catch (Exception e) {
        urlStream = null;
      }
    }
    return urlStream;
  }

  /**
   * Write the new image file signifying the ad banner. The previous file is kept as a backup and
   * restored if the write fails.
   * 
   * @param path The pathname of the advert image.
   * @param f A file handler.
   * @param urlStream The stream to read the image.
   */
  public static void writeFile(String path, File f, InputStream urlStream) {

    if (urlStream != null) {
      // The backup sits beside the image with "2" appended, e.g. banner.gif becomes banner.gif2.
      File old = new File(path + "2");
      try {
        if (f.exists()) {
          // A backup is taken only if an earlier image exists.
          Files.copy(f.toPath(), old.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // A failure part way through can leave a partial file, which the catch block overwrites
        // with the backup.
        Files.copy(urlStream, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException ex) {
        System.out.println("SPLASH! fetch exception: " + ex.getMessage());
        ex.printStackTrace(System.out);
        try {
          Files.copy(old.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex1) {
          System.out.println("SPLASH! fetch copy exception: " + ex1.getMessage());
          ex1.printStackTrace(System.out);
        }
      }
    } else {
      System.out.println("AdBanner.writeFile()  urlStream == null");
    }
  }

}
