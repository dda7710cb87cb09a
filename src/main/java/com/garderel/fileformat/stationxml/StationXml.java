/*
 * Converts between a SiteDataSet and FDSN StationXML text. Writing builds a DOM document (header,
 * one Network, Station elements, then Channel elements with a three-stage response) and serializes
 * it with getText. Reading parses the text into a Document that is cached in readDox. readStation
 * then copies location, status, STA/LTA settings and per-channel count converters from that
 * Document into each matching SiteData. getResponseInfo, getSeismographs and getSeismograph walk
 * the same cached Document to build ChannelResponse and Seismograph objects, so one instance
 * rereads only through addResponse, which clears the cache before parsing.
 */
package com.garderel.fileformat.stationxml;

import com.garderel.fileformat.ResponseFormat;
import com.garderel.fileformat.seed.StationXmlWebFetcher;
import com.garderel.seismology.MotionUnits;
import com.garderel.seismology.Seismograph;
import com.garderel.sitestatus.SiteStatus;
import com.garderel.util.FileUtil;
import com.garderel.util.SeisCalendar;
import com.garderel.util.StrUtils;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelResponse;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SeisHash;
import com.garderel.wave.SeisItem;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.SortedChannels;
import com.garderel.wave.TimeSeries;
import com.garderel.wave.stalta.StaLtaSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * FdsnStationXml Class
 *
 * Reads and writes FDSN StationXML files.  Written files use schema version 1.1
 * (http://www.fdsn.org/xml/station/fdsn-station-1.1.xsd).
 */


public class StationXml extends ResponseFormat {
   /**
    * When true, readStation also copies v_supply, temperature and card_free_pc from the Equipment
    * description into SiteStatus; setReadHealth switches it.
    */
   private boolean    _readHealth = true;
   /**
    * Source of every write path, including the Source and Sender names in createHeader, so it must
    * be set before any write call.
    */
   private SiteDataSet _sds = null;  // A SiteDataSet - not a station
   /**
    * Parsed document shared by every read path; createReadDoc returns it as soon as it is set.
    */
   private Document   readDox = null;
   // end date used when a station or channel has none
   private static String DEFAULT_CLOSE_DATE = "2500-12-31T23:59:59";
   /**
    * Base address handed to StationXmlWebFetcher when addResponse finds no local file; setFdsnUrl
    * replaces it.
    */
   private String fdsnUrl = "http://service.iris.edu";


   /**
    * Names of stations that readStation found in the document; read clears it first, while
    * addResponse only appends, so successive addResponse calls accumulate names.
    */
   ArrayList<String> _stationArray = new ArrayList<>();
   /**
    * Holds the whole input text after read, and is then replaced by readStation with the
    * serialized Station element that getInfo renders.
    */
   String    _txt = null;
   
   /**
    * Folder that writeToResponseFolder fills with one <station>.xml file per site.
    */
   static File    SERVERRESPONSEDIR = new File("/eqsuite/response");

   /**
    * Static, so the DOCTYPE feature set on it in createReadDoc stays set for every later instance;
    * each constructor turns namespace awareness on again.
    */
   protected      static DocumentBuilderFactory _dbf = DocumentBuilderFactory.newInstance();
   /**
    * Built lazily by createReadDoc on first parse and reused afterwards.
    */
   protected      DocumentBuilder _db = null;

   public StationXml() {
      fFormatName = "StationXML";
      fExtension  = "xml";
      _dbf.setNamespaceAware(true);
   }


   public StationXml(SiteDataSet sds) {
      this();
      setSiteDataset(sds);
   }
   
   @Override
   public boolean hasStation(String stn) {
      return _stationArray.contains(stn);
    }

    @Override
    public String getStation() {
       // Returns the first station recorded by readStation, or "" when none has been read.
       if (!_stationArray.isEmpty()) {
          return _stationArray.get(0);
       }
       return "";
    }

   // If a stationxml file, then "StationXML" should show early in the file
   public static boolean isThisFormat(InputStream is) throws IOException {
      // At least 256 available bytes are required and at most 1000 are inspected; for example,
      // with 5000 available only the first 1000 are searched. mark and reset put the bytes back,
      // so the stream must support them for the later reader to see the whole file.
      int avail = is.available();
      if (avail < 256) return false;
      if (avail > 1000) avail = 1000;

      //read the file to test for stationXml
      is.mark(avail);
      byte[] b = new byte[avail];
      is.read(b);
      is.reset();

      String str = new String(b);
      return str.contains("StationXML");
   }

   
   public final void setSiteDataset(SiteDataSet sds) {
      _sds = sds;
   }
   
   public static void writeToResponseFolder(SiteDataSet sds) {
      StationXml xml  = new StationXml(sds);
      xml.writeToResponseFolder();
   }
   /**
    * Writes one file per child SiteData. A station whose file already exists is skipped, and a
    * write failure is printed so the remaining stations are still tried.
    */
   public void writeToResponseFolder() {
      // Right after it is created, the folder is made writable by its owner and group only.
      if (!SERVERRESPONSEDIR.isDirectory()) {
         SERVERRESPONSEDIR.mkdir();
         FileUtil.chmod(SERVERRESPONSEDIR, "775");
      }
    
      // Checked again because mkdir can fail; in that case nothing is written.
      if (SERVERRESPONSEDIR.isDirectory()) {
         SeisHash kids = _sds.getChildren();
         if (kids != null) {
            for (SeisItem si : kids.values()) {
               // Every child of the dataset is expected to be a SiteData; another type would fail
               // the cast.
               SiteData sd = (SiteData) si; 
               File f = new File(SERVERRESPONSEDIR, sd.getName() + ".xml"); 
               if (!f.exists()) {
                  try {
                     String s = writeOneStation(sd);
                     try (FileWriter fw = new FileWriter(f)) {
                        fw.write(s);
                     }
                  } catch (IOException ex) {
                     System.out.println("Cant write to " + f.getPath() + " :" + ex.getMessage());
                  }
               }
            }
         } else {
            System.out.println("No Kids for _sds.name=" + _sds.getName()); 
         }
      }
   }
   
   /**
    * Builds a complete document for one station with TotalNumberStations fixed at 1. Channels are
    * numbered from 0 in sorted order, and addChannel uses that number to choose sensor A or sensor
    * B.
    */
   public String writeOneStation(SiteData sd) throws IOException {
      Document doc  = createWriteDoc();
      Element  head = createHeader(doc);
      Element  n    = this.findOrCreateNetwork(doc, head, sd.getMiniSeedNetwork());
      addElement(doc, n, "TotalNumberStations", 1);
      Element  station = this.addStation(doc, n, sd);
      SortedChannels chans = sd.getChannels();
      int  channum = 0;
      for (Object obj : chans) {
         Channel chan = (Channel) obj;
         this.addChannel(doc, station, chan, channum);
         channum++;
      }
      return getText(doc);
   }

   /**
    * All stations go under a single Network element whose code comes from the first site visited,
    * and TotalNumberStations is the child count of the dataset.
    */
   public String write() throws IOException {
      Document doc = this.createWriteDoc();
      Element  head = this.createHeader(doc);
      Element n = null;
      boolean  first = true;

      SeisHash sites = _sds.getChildren();
      int numSites = sites.size();
      for (SeisItem item : sites.values()) {
         SiteData sd = (SiteData) item;
         if (first) {
            n = this.findOrCreateNetwork(doc, head, sd.getMiniSeedNetwork());
            this.addElement(doc, n, "TotalNumberStations", numSites);
            first = false;
         }
         // addStation goes through findOrCreateStation, so a repeated site name reuses the Station
         // element already created for it.
         Element  station = this.addStation(doc, n, sd);

         SortedChannels chans = sd.getChannels();
         // Numbering restarts at 0 for each station, so every station's first three channels take
         // sensor A.
         int  channum = 0;
         for (Object obj : chans) {
            Channel chan = (Channel) obj;
            this.addChannel(doc, station, chan, channum);
            channum++;
         }
      }
      return this.getText(doc);
   }

   @Override
   public void write(OutputStream os) throws IOException {
      // The whole document is built as a string before anything reaches the stream; closing the
      // PrintStream also closes os.
      String txt = this.write();
      try (PrintStream printStream = new PrintStream(os)) {
         printStream.print(txt);
         printStream.close();
      }
      
   }

   /*************** Write the xml file *********************/
   private Document createWriteDoc() {
      // Uses its own default factory rather than the shared _dbf, so settings made for reading do
      // not affect written documents.
      Document doc;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();
         doc      = builder.newDocument();
      } catch (ParserConfigurationException ex) {
         doc = null;
      }
      return doc;
   }

   private Element createHeader(Document doc) {
      // The namespace and schema declarations are plain attributes on the root. The header
      // children are then appended in a fixed order: Source, Sender, Module, ModuleURI, Created.
      Element fdsn = doc.createElement("FDSNStationXML");
      fdsn.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      fdsn.setAttribute("xmlns", "http://www.fdsn.org/xml/station/1");
      fdsn.setAttribute("schemaVersion","1.1");
      fdsn.setAttribute("xsi:schemaLocation", "http://www.fdsn.org/xml/station/1 http://www.fdsn.org/xml/station/fdsn-station-1.1.xsd");
      doc.appendChild(fdsn);

      addElement(doc, fdsn, "Source", _sds.getName());
      addElement(doc, fdsn, "Sender", _sds.getName());
      addElement(doc, fdsn, "Module", _programName);
      addElement(doc, fdsn, "ModuleURI", "");

      addCurrentDate(doc, fdsn, "Created");
      return fdsn;
   }

   @Override
   protected String constructFilename(InputStream is) throws IOException {
      throw new UnsupportedOperationException("Not supported yet.");
   }


   private Element addCurrentDate(Document doc, Element parent, String name) {
      // Produces UTC time to whole seconds with no zone suffix, in the form yyyy-MM-ddTHH:mm:ss.
      SeisCalendar tt = new SeisCalendar().getUtcTime();
      String txt = String.format("%04d-%02d-%02dT%02d:%02d:%02d",
              tt.getYear(), tt.getMonth(), tt.getDay(),
              tt.getHour(), tt.getMinute(), tt.getSecond());
      return addElement(doc, parent, name, txt);
   }

  private Element addElement(Document doc, Element parent, String name, double num, int decPlaces) {
     // Builds the pattern from the count; for example, decPlaces 5 gives "%.5f", which turns
     // 12.3456789 into "12.34568".
     String fmt = String.format("%%.%df",decPlaces);
     String txt = String.format(fmt, num);
     return addElement(doc, parent, name, txt);
  }

  Element addElement(Document doc, Element parent, String name, int i) {
     String txt = String.format("%d",i);
     return addElement(doc, parent, name, txt);
  }

  Element addElement(Document doc, Element parent, String name, String text) {
     String str;
     // A null value still yields an element with one empty text child, so readers get "" rather
     // than a missing node.
     if (text == null) {
        str = "";
     } else {
        str = text;
     }
     Element e = addElement(doc, parent, name);
     Text txt = doc.createTextNode(str);
     e.appendChild(txt);
     return e;
  }


  Element addElement(Document doc, Element parent, String name) {
     // The new element is appended after any existing children, so call order decides document
     // order.
     Element e = doc.createElement(name);
     parent.appendChild(e);
     return e;
  }


  Element findOrCreateNetwork(Document doc, Element header, String network) {
      return findOrCreate(doc, header, "Network", "code", network);
   }

  Element findOrCreateStation(Document doc, Element network, String site) {
      return findOrCreate(doc, network, "Station", "code", site);
   }

  Element findStation(Document doc, String site) {
     // Scans only the root's direct children. Inside a Network it checks direct Station children
     // by exact code, and it also accepts a Station placed directly under the root. The first
     // match ends the loop, and null means no station has that code.
     Node fdsn = doc.getChildNodes().item(0);
     NodeList nodes = fdsn.getChildNodes();
     Element  stn = null;
     int len = nodes.getLength();
     for (int i=0; i<len && stn == null; i++) {
        Node netNode = nodes.item(i);
        String nodeName = netNode.getNodeName();
        if (netNode.getNodeName().equalsIgnoreCase("Network")) {
           stn = findElement((Element)netNode, "Station", "code", site);
        }
        else if (netNode.getNodeName().equalsIgnoreCase("Station")) {
           Element sstn = (Element) netNode;
           String code = sstn.getAttribute("code");
           if (code != null && code.equals(site)) {
              stn = sstn;
           }
        }
     }
     return stn;
  }



  /**
   * Matches by channel code alone, so channels that share a code but differ in location map to the
   * same element.
   */
  Element findOrCreate(Document doc, Element station, String chan) {
     return findOrCreate(doc, station, "Channel", "code", chan);
  }

  Element findChannel(Element station, String chan) {
      return findElement(station, "Channel", "code", chan);
   }
  
 Element findChannel(Element station, String chan, String location) {
      // Only the wanted location is trimmed; for example, " 00" matches an element whose
      // locationCode is "00", but not one whose locationCode is " 00".
      return findElement(station, "Channel", "code", chan, "locationCode", location.trim());
   }

  /**
   * Returns null at once when cal is null. A channel matches when its code and location match and
   * cal is after its startDate. It must also have either no endDate or a parseable endDate that
   * cal is before.
   */
  Element findChannel(Element station, String chan, String location,  SeisCalendar cal) {
     if (cal == null) return null;
     
     // Only direct Channel children are checked, in document order, and the first one that fits
     // the time window is returned.
     LinkedList<Element> channels = findElements(station, "Channel");
     for (Element channel : channels) {
        String elChan  = channel.getAttribute("code");
        String elLocation = channel.getAttribute("locationCode");
        if (chan.equals(elChan) && location.equals(elLocation)) {
           String startStr = channel.getAttribute("startDate");
           // A channel without a startDate, or with one that does not parse, never matches here;
           // readChannel then falls back to the lookups without time.
           if (startStr != null && startStr.length() > 0) {
              SeisCalendar start = SeisCalendar.parseISO8601Time(startStr);
              if (start != null && cal.after(start)) {
                 String endStr = channel.getAttribute("endDate");
                 // DOM getAttribute returns "" for a missing attribute, so the empty branch is the
                 // open-ended case.
                 if (endStr != null) {
                    if (endStr.isEmpty()) {
                       return channel;
                    } else {

                       SeisCalendar end = SeisCalendar.parseISO8601Time(endStr);
                       if (end != null && cal.before(end)) {
                          return channel;
                       }
                    }
                 }
              }
           }
        }
     }
     
     return null;
  }

  Element findOrCreate(Document doc, Element parent, String name, String attribute, String wanted) {
     // An element that is found is returned untouched. A new one carries only the identifying
     // attribute, and the caller fills its content.
     Element e = findElement(parent, name, attribute, wanted);
     if (e == null) {
        e = addElement(doc, parent, name);
        e.setAttribute(attribute, wanted);
     }
     return e;
  }

  private Element findElement(Element parent, String name, String attribute, String wanted) {
      // Searches direct children only and returns the first match. Because a missing attribute
      // reads as "", wanted "" also matches elements that lack the attribute.
      if (parent == null) return null;
      
      NodeList children = parent.getChildNodes();
      for (int i=0; i < children.getLength(); i++) {
         Node n = children.item(i);
         String nodeName = n.getNodeName();
         if (n.getNodeName().equals(name)) {
            Element c = (Element) n;
            String val = c.getAttribute(attribute);
            if (val.equals(wanted)) return c;
         }
      }
      return null;
   }

  private LinkedList<Element> findElements(Element parent, String name) {
      // Unlike the other lookups, this has no null guard, so parent must not be null.
      LinkedList<Element> elements = new LinkedList<>();
      
      NodeList children = parent.getChildNodes();
      for (int i=0; i < children.getLength(); i++) {
         Node c = children.item(i);
         if (c.getNodeName().equals(name)) {
            elements.add((Element) c);
         }
      }
      return elements;
   }

  /**
   * Both attributes must equal their wanted values exactly; this is how a Stage is picked by
   * resourceId in readChannel.
   */
  private Element findElement(Element parent, String name, String attribute1, String wanted1, String attribute2, String wanted2) {
      if (parent == null) return null;
      NodeList children = parent.getChildNodes();
      for (int i=0; i < children.getLength(); i++) {
         Node n = children.item(i);
         if (n.getNodeName().equals(name)) {
            Element c = (Element) n;
            String val = c.getAttribute(attribute1);
            if (val.equals(wanted1)) {
               val = c.getAttribute(attribute2);
               if (val.equals(wanted2)) return c;
            }
         }
      }
      return null;
   }


   /**
    * Returns the first direct child with that name, ignoring attributes; readChannel relies on
    * this for Sensor, Response, StageGain and InstrumentSensitivity.
    */
   private Element findElement(Element parent, String name) {
      if (parent == null) return null;
      NodeList children = parent.getChildNodes();
      for (int i=0; i < children.getLength(); i++) {
         Node c = children.item(i);
         if (c.getNodeName().equals(name)) {
            return (Element) c;
         }
      }
      return null;
   }

  Element findElement(Document doc, String name) {
     // Looks only at the root's direct children and ignores case. "Network" gives the first
     // network, and "Created" gives the header timestamp; both callers dereference the result
     // without a null check.
     Node fdsn = doc.getChildNodes().item(0);
     NodeList nodes = fdsn.getChildNodes();
     int len = nodes.getLength();
     Element   ele = null;
     for (int i=0; i<len && ele == null; i++) {
        Node netNode = nodes.item(i);
        if (netNode.getNodeName().equalsIgnoreCase(name)) {
           ele = (Element) netNode;
           return ele;
        }
     }
     return ele;
  }
  
  private String findElementText(Element parent, String name) {
     // getTextContent includes the text of nested elements. The result is null when the parent is
     // null or no child has that name, so callers can tell absent from empty.
     String txt = null;
     if (parent == null) return txt;
     
     NodeList children = parent.getChildNodes();
     int len = children.getLength();
     for (int i=0; i < len && txt == null; i++) {
        Node n = children.item(i);
        String nodeName = n.getNodeName();
        if (nodeName.equals(name)) {
           txt = n.getTextContent();
           return txt;
        }
     }
     return txt;
   }
  
   private float findElementFloat(Element parent, String name, float defaultValue) {
      // Both a missing element and unparseable text give defaultValue; only the parse failure
      // prints a message.
      String txt = findElementText(parent, name);
      float f = defaultValue;
      if (txt != null) {
         try {
            f = Float.parseFloat(txt);
         } catch (NumberFormatException nfe) {
            System.out.println("findElementFloat error.  Cannot parse: " + txt);
            f = defaultValue;
         }
      }
      return f;
   }
  
  private int findElementInt(Element parent, String name, int defaultValue) {
     // A decimal such as "12.0" fails Integer.parseInt and silently yields defaultValue.
     String txt = findElementText(parent, name);
     int  i = defaultValue;
     if (txt != null) {
        try{
           i = Integer.parseInt(txt);
        } catch (NumberFormatException nfe) {
           i = defaultValue;
        }
     }
     return i;
  }
   

  Element addStation(Document doc, Element header, SiteData sd) {
     // Station children are written in this order: Latitude and Longitude to 5 decimals, then
     // Elevation truncated to an int (123.9 becomes "123"). An empty Site/Name, Equipment,
     // CreationDate and TotalNumberChannels follow, the last counted from the unsorted channel
     // list.
     Element s = findOrCreateStation(doc, header, sd.getName());
     // No station description.  Could be the site name??
     addElement(doc, s, "Latitude", sd.getLatitude(), 5);
     addElement(doc, s, "Longitude", sd.getLongitude(), 5);
     addElement(doc, s, "Elevation", (int) sd.getElevation());
     
     Element se = addElement(doc, s, "Site");
     addElement(doc, se, "Name", "");

     addEquipment(doc, s, sd);
     addCurrentDate(doc, s, "CreationDate");
     addElement(doc, s, "TotalNumberChannels",sd.getChannelsNoSort().size());
     return s;
  }

  void addEquipment(Document doc, Element header, SiteData sd) {
      SiteStatus ss  = sd.getSiteStatus();
      StaLtaSettings sls = sd._staLtaSettings;
      
      // Packs firmware, trigger settings and health into one key=value line per entry. readStation
      // parses these lines back with getProperty, so keys must stay unique and values must contain
      // no '=' or newline. stalta_enable is written as 1 or 0. level_trigger_enable is later
      // treated as set only when its text is exactly "true".
      String desc = "firmware_version=" + ss.fFirmware + '\n' +
                    "build_number="     + ss.fBuildNo  + '\n' +
                    "stalta_enable="    + (sls.fUseStaLta?1:0)+ '\n' +
                    "sta="              + sls.fSta     +'\n' +
                    "lta="              + sls.fLta    + '\n' +
                    "stalta_threshold=" + sls.fThreshold     + '\n' +
                    "trig_filt_lo_freq="+ sls.fLowFrequency     + '\n' +
                    "trig_filt_hi_freq="+ sls.fHighFrequency     + '\n' +
                    "level_trigger_enable=" + sls.fUseLevel + '\n' +
                    "level_trigger_level="  + sls.fLevel     + '\n' +
                    "v_supply="         + ss.fBatteryVoltage     + '\n' +
                    "temperature="      + ss.fTemperature     + '\n' +
                    "card_free_pc="     + ss.fPercentFree     + '\n' +
                    "card_total="       + ss.fTotalBytes ;
      // Equipment is appended after the Site element, so it comes before CreationDate in the
      // Station element.
      Element dl = addElement(doc, header, "Equipment");

      addElement(doc, dl, "Type","Seismograph");
      addElement(doc, dl, "Description", desc);
      addElement(doc, dl, "Manufacturer", "Example Seismic Instruments");
      addElement(doc, dl, "Model", ss.fDataLogger);
      addElement(doc, dl, "SerialNumber", ss.fSerialNo);
      
   }

  Element addChannel(Document doc, Element station, Channel chan, int channum) {
     // Only a Channel element with no children is filled; an existing one with content for the
     // same code is returned unchanged.
     Element c = findOrCreate(doc, station,chan.getName());
     if (!c.hasChildNodes()) {
        // The channel's grandparent must be the SiteData that owns it, or the cast fails.
        SiteData sd = (SiteData) chan.getParent().getParent();
        // code is already set by findOrCreate; setting it again is harmless, and locationCode
        // comes from the site.
        c.setAttribute("code",chan.getName());
        c.setAttribute("locationCode",sd.getLocationId());        
        SiteStatus ss = sd.getSiteStatus();
        
        addElement(doc, c, "Latitude", sd.getLatitude(),5);
        addElement(doc, c, "Longitude", sd.getLongitude(),5);
        addElement(doc, c, "Elevation", (int) sd.getElevation());
        addElement(doc, c, "Depth", 0.0, 1);
        // "%.0f" rounds half up, so an azimuth of 90.5 is written as "91", while readChannel
        // truncates on the way back.
        addElement(doc, c, "Azimuth", chan.fAzimuth,0);
        addElement(doc, c, "Dip", chan.fDip,0);
        // The sample rate is written as a decimal, so 0.5 samples per second is written as 0.5.
        addElement(doc, c, "SampleRate", String.valueOf(chan.getDoubleSamplesPerSecond()));
        Element sensor = this.addElement(doc, c, "Sensor");
        String sensorType;
        String sensorSerial;
        // Channels 0 to 2 take sensor A and later ones take sensor B; for example, with six
        // channels, 0, 1 and 2 get A, and 3, 4 and 5 get B.
        if (channum < 3) {
           sensorType   = ss.fSensorA;
           sensorSerial = ss.fSensorASerialNo;
        } else {
           sensorType   = ss.fSensorB;
           sensorSerial = ss.fSensorBSerialNo;
        }
        addElement(doc, sensor, "Type", sensorType);
        addElement(doc, sensor, "Description", sensorType);
        addElement(doc, sensor, "SerialNumber", sensorSerial);

        Element response = this.addElement(doc, c, "Response");
        CountConverter cc = chan.getCountConverter();
        // These defaults stay when the channel has no converter: units M/S, an empty description,
        // and every factor 1.
        String unitStr   = "M/S";    // The string assigned is M/S
        String unitName  = ""; 
        float  sensitivity = 1; // as defined as "SEED overall sensitivity (see Channel Sensitivity/Gain)"
        float  gain = 1;
        float  countsPerVolt = 1;
        float  voltsPerUnit = 1;
        
        if (cc != null) { 
           sensitivity = cc.getUnitsToCounts();
           int units = cc.getUnits();
           // getUnits is used as an index into both name tables, so it must be within their range.
           unitStr  = MotionUnits.UNIT_SUFFIX_STATIONXML[units];
           unitName = MotionUnits.UNITSNAME[units];
           gain = cc.getFlatGain();
           countsPerVolt = cc.getCountsPerVolt();
           voltsPerUnit  = cc.getVoltsPerUnit();
        }
        
        // Units are M/S e.g for velocity channels.
        Element instrument = this.addElement(doc, response, "InstrumentSensitivity");
        // Sensitivity is written to 2 decimals, so 1234.567 becomes "1234.57"; the Frequency of 1
        // is written as an integer.
        addElement(doc, instrument, "Value", sensitivity, 2);
        addElement(doc, instrument, "Frequency", 1);
        Element inputUnits = this.addElement(doc, instrument, "InputUnits");
        this.addElement(doc, inputUnits, "Name", unitStr);
        this.addElement(doc, inputUnits, "Description", unitName);
        Element outputUnits = this.addElement(doc, instrument, "OutputUnits");
        this.addElement(doc, outputUnits, "Name", "COUNTS");
        this.addElement(doc, outputUnits, "Description", "Counts");

        // readChannel finds the three stages by resourceId (gain, cpv, vpu), not by number, so
        // those ids must stay as they are.
        Element stage = this.addElement(doc, response, "Stage");
        stage.setAttribute("number", "1");
        stage.setAttribute("resourceId", "gain");
        Element stageGain = this.addElement(doc, stage, "StageGain");
        addElement(doc, stageGain, "Value", gain, 5);
        addElement(doc, stageGain, "Frequency", 1);

        stage = this.addElement(doc, response, "Stage");
        stage.setAttribute("number", "2");
        stage.setAttribute("resourceId", "cpv");
        stageGain = this.addElement(doc, stage, "StageGain");
        // cpv is written to 1 decimal and vpu to 6. When cpv is not exactly 1, readChannel
        // rebuilds the converter from these rounded stage values instead of from the sensitivity.
        addElement(doc, stageGain, "Value", countsPerVolt, 1);
        addElement(doc, stageGain, "Frequency", 1);

        stage = this.addElement(doc, response, "Stage");
        stage.setAttribute("number", "3");
        stage.setAttribute("resourceId", "vpu");
        stageGain = this.addElement(doc, stage, "StageGain");
        addElement(doc, stageGain, "Value", voltsPerUnit, 6);
        addElement(doc, stageGain, "Frequency", 1);
     }
     return c;
  }

  public String getText(Document doc) {
     // Output is indented by two spaces. A transformer failure is printed and returned as text
     // starting "Error:" rather than thrown.
     try {
        Source domSource = new DOMSource(doc);
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute("indent-number",2);
        Transformer trans = factory.newTransformer();
        trans.setOutputProperty(OutputKeys.INDENT,"yes");
        StringWriter writer = new StringWriter();
        Result result = new StreamResult(writer);
        trans.transform(domSource, result);
        return writer.toString();
     } catch (TransformerException e) {
        e.printStackTrace(System.out);
        return "Error:" + e.getMessage();
     }
  }

  /****** Read routines ****/

   @Override
   public void read(InputStream is, SiteDataSet sds) throws IOException {
      // The input is read fully into _txt and parsed from an in-memory copy. If an earlier parse
      // is still cached, that document is used instead.
      _txt = convertStreamToString(is);   
      InputStream bis = convertStringToStream(_txt);
      
      Document doc = createReadDoc(bis);
      
      // Stations that have no matching Station element are left unchanged and are not recorded.
      _stationArray.clear();
      
      SeisHash sites = sds.getChildren();
      if (sites != null) {
         for (SeisItem item : sites.values()) {
            SiteData sd = (SiteData) item;

            this.readStation(doc, sd);
         }
      }
      // Only the in-memory copy is closed; the caller's stream stays open.
      bis.close();
   }

   private static String convertStreamToString(InputStream is) {
      // The "\\A" delimiter makes the whole stream a single token; an empty stream yields "".
      Scanner s = new Scanner(is).useDelimiter("\\A");
      return s.hasNext() ? s.next() : "";
   }
   private static InputStream convertStringToStream(String s) {
      return new ByteArrayInputStream(s.getBytes());
   }
   
   private Document createReadDoc(InputStream is) throws IOException {
      // Once a document has been parsed it is cached, and every later call returns it and ignores
      // the stream passed in. addResponse clears the cache first so each of its files is parsed.
      if (readDox != null) return readDox;
      try {
         if (_db == null) {
            // no DOCTYPE, so no external entities are resolved
            _dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            _db = _dbf.newDocumentBuilder();
         }
         readDox = _db.parse(is);
         // Normalizing merges adjacent text nodes, so getTextContent sees each value in one piece.
         readDox.getDocumentElement().normalize();
      } catch (ParserConfigurationException | SAXException e) {
         // Parser configuration and XML syntax errors both surface as IOException, and the
         // parser's message is kept.
         throw new IOException("StationXml.createReadDoc() Bad XML: " + e.getMessage());
      }
      return readDox;
   }

   private void readStation(Document doc, SiteData sd) {
      // The file's network code replaces the site's unless the site already has a two-character
      // code after trimming; for example, "" or "ABC" is replaced, but "XY" is kept.
      Element networkEle = findElement(doc, "Network");
      String networkXml  = networkEle.getAttribute("code");
      if (sd.getMiniSeedNetwork().trim().length() != 2) {
         sd.setNetwork(networkXml);
      }
      
      Element stn = findStation(doc, sd.getName());
      
      if (stn != null) {
         _stationArray.add(sd.getName());
         // there is a station node for sd.
         String tstr = findElement(doc, "Created").getTextContent();
         _time = SeisCalendar.parseISO8601Time(tstr);
         if (_time == null) _time = new SeisCalendar();   // Should never happen
         
         // Missing or unparseable coordinates become 0 before being stored in the site.
         float latitude  = findElementFloat(stn, "Latitude", 0f);
         float longitude = findElementFloat(stn, "Longitude", 0f);
         float elevation = findElementFloat(stn, "Elevation", 0f);
         
         sd.setLocation(latitude, longitude, elevation);
         SiteStatus ss = sd.getSiteStatus();
         StaLtaSettings sls = sd._staLtaSettings;
         
         // Without an Equipment element, the site status and STA/LTA settings keep their earlier
         // values.
         Element equip = findElement(stn, "Equipment");
         if (equip != null) {
            String et = findElementText(equip, "Description");
            // With no Description, every property below takes its default.
            if (et == null) et = "";
            // Model and SerialNumber become null when their elements are absent.
            ss.fDataLogger = findElementText(equip, "Model");
            ss.fSerialNo   = findElementText(equip, "SerialNumber");
            
            ss.fFirmware   = getProperty(et, "firmware_version");
            ss.fBuildNo    = getProperty(et, "build_number");
            sls.fSta       = getFloatProperty(et, "sta", 1f);
            sls.fLta       = getFloatProperty(et, "lta", 1f);
            sls.fThreshold = getFloatProperty(et, "stalta_threshold", 1f);
            // The flag is parsed as a number, so "1" or "1.0" enables it and anything else or a
            // missing key disables it.
            sls.fUseStaLta = (getFloatProperty(et, "stalta_enable", 0f) == 1f);   
            sls.fLowFrequency = getFloatProperty(et, "trig_filt_lo_freq", 0f);
            sls.fHighFrequency= getFloatProperty(et, "trig_filt_hi_freq", 0f);
            sls.fLevel        = getFloatProperty(et, "level_trigger_level", 0f);
            // getProperty returns "" rather than null when the key is missing, so a missing key
            // gives false.
            sls.fUseLevel     = getProperty(et, "level_trigger_enable").equals("true");
            // card_total is written unscaled and read back unscaled. For example, 2048 reads
            // back as 2048.
            ss.fTotalBytes    = (int) getFloatProperty(et, "card_total", 0f);
            
            if (_readHealth) {
               ss.fBatteryVoltage = getFloatProperty(et, "v_supply", 0f);
               ss.fTemperature = getFloatProperty(et, "temperature", 0f);
               ss.fPercentFree = getFloatProperty(et, "card_free_pc", 0f);
            }
         }
         SortedChannels chans = sd.getChannels();
         int chanNum = 0;
         // The serialized Station element is turned into HTML once, and the same text is attached
         // to every channel of this site.
         _txt = nodeToString(stn);
         String info = getInfo();
          // chanNum follows the same sorted order as writing, so sensor A is read from channel 0
          // and sensor B from channel 3.
          for (Channel chan : chans) {

             readChannel(stn, sd, chan, chanNum);
             chanNum++;

             chan._info  = info;
             chan._infoTitle = "Station XML";
          }
      }
   }
   
   private String getProperty(String txt, String key) {
      // Splits on LF or CRLF, then splits each line on '='. A line is used only when it has
      // exactly two parts and the key matches, ignoring case and surrounding spaces. For example,
      // "sta = 2.5" gives "2.5", "a=b=c" is skipped, and a missing key gives "".
      String[] pieces = txt.split("\\r?\\n");
      for (String piece : pieces) {
         String[] keyval = piece.split("=");
         if (keyval.length == 2 && keyval[0].trim().equalsIgnoreCase(key)) {
            return keyval[1].trim();
         }
      }
      return "";
   }
   
   private int getIntProperty(String txt, String key, int dflt) {
      // An empty value and an unparseable value both give dflt; only the parse failure prints.
      String val = getProperty(txt, key);
      if (val.length() > 0) {
         try {
            return Integer.parseInt(val);
         } catch (NumberFormatException e) {
            System.out.println("Can't get int value for " + key + "=" + val);
            return dflt;
         }
      }
      return dflt;
   }
   
   private float getFloatProperty(String txt, String key, float dflt) {
      // An empty value and an unparseable value both give dflt; only the parse failure prints.
      String val = getProperty(txt, key);
      if (val.length() > 0) {
         try {
            return Float.parseFloat(val);
         } catch (NumberFormatException e) {
            System.out.println("Can't get int value for " + key + "=" + val);
            return dflt;
         }
      }
      return dflt;
   }

   private void readChannel(Element stn, SiteData sd, Channel channel, int chanNum) {
      float sensitivity = 0; // as defined as "SEED overall sensitivity (see Channel Sensitivity/Gain)"
      float gain=1;
      float countsPerVolt=1;
      float voltsPerUnit=1;
      int   units = channel.getUnits();
      
      // Lookups run from most to least specific: code, location and start time; then code and
      // location; then code alone. A null start time makes the first lookup return null at once.
      Element chan = findChannel(stn, channel.getName(), channel.getChannelSet().getMiniSeedLocation(), channel.getStartCalendar());
      if (chan == null)      chan = findChannel(stn, channel.getName(), channel.getChannelSet().getMiniSeedLocation());
      if (chan == null)      chan = findChannel(stn, channel.getName());
      
      if (chan != null) {
         // Azimuth and dip are written with no decimals. Decimal text, such as "90.5", is
         // truncated to a whole number.
         short azi = (short) findElementFloat(chan, "Azimuth", 0f);
         short dip = (short) findElementFloat(chan, "Dip", 0f);
         channel.setAzimuthAndDip(azi, dip);

         Element sensor = this.findElement(chan, "Sensor");
         if (sensor != null) {
            SiteStatus ss = sd.getSiteStatus();
            // Sensor A comes only from channel 0 and sensor B only from channel 3. Only sensor A
            // falls back to the Description when Type is absent.
            if (chanNum == 0) {
               ss.fSensorA = findElementText(sensor, "Type");
               ss.fSensorASerialNo = findElementText(sensor, "SerialNumber");
               if (ss.fSensorA == null) {
                  ss.fSensorA = findElementText(sensor, "Description");
               }
            } else if (chanNum == 3) {
               ss.fSensorB = findElementText(sensor, "Type");
               ss.fSensorBSerialNo = findElementText(sensor, "SerialNumber");
            }
         }

         Element response = findElement(chan, "Response");
         if (response != null) {
            // Each stage that is missing keeps its default of 1, so a response with only
            // InstrumentSensitivity leaves cpv at 1.
            Element stage = findElement(response, "Stage", "resourceId", "gain");
            Element stageGain;
            if (stage != null) {
               stageGain = findElement(stage, "StageGain");
               if (stageGain != null) {
                  gain = findElementFloat(stageGain, "Value", 1f);
               }
            }

            stage = findElement(response, "Stage", "resourceId", "cpv");
            if (stage != null) {
               stageGain = findElement(stage, "StageGain");
               if (stageGain != null) {
                  countsPerVolt = findElementFloat(stageGain, "Value", 1f);
               }
            }

            stage = findElement(response, "Stage", "resourceId", "vpu");
            if (stage != null) {
               stageGain = findElement(stage, "StageGain");
               if (stageGain != null) {
                  voltsPerUnit = findElementFloat(stageGain, "Value", 1f);
               }
            }

            Element instrument = findElement(response, "InstrumentSensitivity");
            if (instrument != null) {
               // A sensitivity of 0 (missing or unparseable) marks it as unusable for the choice
               // below.
               sensitivity = findElementFloat(instrument, "Value", 0f);
               Element unitsEle = findElement(instrument, "InputUnits");
               if (unitsEle != null) {
                  String unitsStr = findElementText(unitsEle, "Name");
                  if (unitsStr != null && unitsStr.length() > 0) {
                     // A result of 0 falls back to units derived from the channel name.
                     units = MotionUnits.getUnits(unitsStr);
                     if (units == 0) {
                        units = TimeSeries.getMiniSeedUnits(channel.getName());
                     }
                  }
               }
            }
            
            // If I have units to counts, just use that to maintain precision
            // otherwise, calc from cpv, gain, vpu 
            if (sensitivity > 0f && countsPerVolt == 1.0f) {
               channel.setCountConverter(sensitivity, 1f, 1f, units);  // TODO check units
            } else {
               channel.setCountConverter(countsPerVolt, voltsPerUnit, gain, units);
            }
            // Display units are set whenever a Response exists, using the channel's own units when
            // none were read.
            channel.setDisplayUnits(units);
         }
      }
   }

  /**
   * Gets the response info from a stream
   *
   * @param is the input stream
   * @return the response info
   * @throws IOException if the xml cannot be read
   */
  public LinkedList<ChannelResponse> getResponseInfo(InputStream is) throws IOException {
        // Returns one ChannelResponse for each Channel under every Station of every Network, taken
        // from the cached document when one exists.
        LinkedList<ChannelResponse> sites = new LinkedList<>();
        Document doc = createReadDoc(is);
        LinkedList<Element> stns = getStationNodes(doc);
  
        for (Element station : stns) {
           String  code = station.getAttribute("code");
           sites.addAll(getResponses(station, doc));
        }
        return sites;
   }

  private ChannelResponse getResponse(Element chan ,String siteName){
         ChannelResponse site;
        // key stuff
        float cpu = 0;
        String open;
        String close;
        String name;
        
        open = chan.getAttribute("startDate");
        close = chan.getAttribute("endDate");
        name = chan.getAttribute("code");
        
        // An open-ended channel is given DEFAULT_CLOSE_DATE, so its end still parses; a missing
        // startDate fails to parse in getDate.
        if (close == null || close.isEmpty()) {
           close = DEFAULT_CLOSE_DATE;
        }

        Element response = this.findElement(chan, "Response");
        Element  instrumentSensitivityElement = this.findElement(response, "InstrumentSensitivity");
        if (instrumentSensitivityElement != null) {
           cpu = this.findElementFloat(instrumentSensitivityElement, "Value", 1f);
        }
        site = new ChannelResponse(siteName, name, cpu, getDate(open), getDate(close));
        return site;
  }

  /**
   * Gets the seismographs from a stream
   *
   * @param is the input stream
   * @return the seismographs
   * @throws IOException if the xml cannot be read
   */
  public ArrayList<Seismograph> getSeismographs(InputStream is) throws IOException {
        // Returns one Seismograph per Station found under a Network, in document order.
        ArrayList<Seismograph> seimos = new ArrayList<>();
        Document doc = createReadDoc(is);
        LinkedList<Element> stns = getStationNodes(doc);
  
        for (Element station : stns) {
           seimos.add(getSeismograph(station, doc));
         }
        return seimos;
   }

  private LinkedList<Element> getStationNodes(Document doc) throws IOException {
      // Collects only Station elements nested in a Network; unlike findStation, it skips a Station
      // placed directly under the root.
      LinkedList<Element> stns = new LinkedList<>();
      
      // item(0) should be "FDSNStationXML"
      Node fdsn = doc.getChildNodes().item(0);
      NodeList nodes = fdsn.getChildNodes();
      int len = nodes.getLength();
      for (int i=0; i<len; i++) {
         Node netNode = nodes.item(i);
         if (netNode.getNodeName().equalsIgnoreCase("Network")) {
            stns.addAll(findElements((Element)netNode, "Station"));
         }
      }
      return stns;
   
   }

   public Seismograph getSeismograph(InputStream is, String name) throws IOException {

      // Returns null when no station has that code.
      Document doc = createReadDoc(is);
      Element station = findStation(doc, name);
      if (station != null) {
         return getSeismograph(station, doc);
      }
      return null;
   }

   private Seismograph getSeismograph(Element station, Document doc) {
        Seismograph site;
        String description = null;
        String owner="  ";     
        float latitude;
        float longitude;
        float elevation;
        String open;
        String close;
        String name;
        
        latitude = findElementFloat(station, "Latitude", 0f);
        longitude = findElementFloat(station, "Longitude", 0f);
        elevation = this.findElementFloat(station, "Elevation", 0.0f);
        open = station.getAttribute("startDate");
        close = station.getAttribute("endDate");
        name = station.getAttribute("code");

        Element siteElement = this.findElement(station, "Site");
        if (siteElement != null) {
           description = this.findElementText(siteElement, "Name");
        }
        if (description == null) {
           description = "";
        }
         
        // the owner is the code of the parent network,
        // Doc->FDSNStationXML->Network->Station
        Element network = (Element) station.getParentNode();
        // A missing network code reads as "", which replaces the two-space default.
        if (network != null) {
           owner = network.getAttribute("code");
        }
        if (close == null || close.isEmpty()) {
           close = DEFAULT_CLOSE_DATE;
        }
        
        // The network code fills both of the first two arguments, and elevation is divided by
        // 1000, so 250 becomes 0.25.
        site = new Seismograph(owner, owner, name, latitude, longitude, elevation/1000, 0.0f, 0.0f, getDate(open), getDate(close), description);
        return site;        
    }

   /**
    * Convert a date string to a SeisCalendar object
    *
    * @param date the date
    * @return the date
    */
   public SeisCalendar getDate(String date) {
      SeisCalendar cal;
      try {
         // Parses only the leading yyyy-MM-ddTHH:mm:ss part; SimpleDateFormat ignores any text
         // after it, such as fractional seconds or a trailing Z. Text that does not parse is
         // logged and gives a default-constructed SeisCalendar.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
         // FDSN station xml is always in UTC
         sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         Date d = sdf.parse(date);
         cal = new SeisCalendar(d.getTime());
      } catch (ParseException ex) {
         Logger.getLogger(StationXml.class.getName()).log(Level.SEVERE, null, ex);
         cal = new SeisCalendar();
      }
      return cal;
   }
  
  /**
   * Runs getSeismograph on a fixed local file for the station named TOO.
   */
  public static void main(String[] args) throws FileNotFoundException, IOException {
    StationXml xml = new StationXml();
    File f = new File("/home/user/testing/TOO.xml");
    InputStream is = new FileInputStream(f);
    xml.getSeismograph(is, "TOO");
    int a = 1;
   }


   /**
    * Builds one ChannelResponse per direct Channel child (name compared ignoring case), each
    * tagged with the station's code.
    */
   private LinkedList<ChannelResponse> getResponses(Element station, Document doc) {
      LinkedList<ChannelResponse> responses = new LinkedList<>();

      String siteName = station.getAttribute("code");
      
      NodeList nodes = station.getChildNodes();
      int len = nodes.getLength();
      for (int i=0; i<len; i++) {
         Node netNode = nodes.item(i);
         if (netNode.getNodeName().equalsIgnoreCase("Channel")) {
            responses.add(getResponse((Element)netNode, siteName));
         }
      }
      return responses;
    }
  
  /**
   * Name of the last station whose download returned nothing; a later addResponse for that same
   * name skips the download. Only one name is kept, so alternating between two failing stations
   * retries each time.
   */
  private String _lastFailedIrisStation=null;

  /**
   * Add response to SiteData.  This looks for a response file in the responsePath, and failing that, 
   * tries to get it from the FDSN station service at fdsnUrl.
   * If it finds a response then it reads it, otherwise it returns false.
    
   * @param responsePath
   * @param sd
   * @return true if a response file was read, otherwise false.
   * @throws java.io.IOException
   */
   @Override
   public  boolean addResponse(String responsePath, SiteData sd) throws IOException {
      if (!testStationName(sd)) {
         return false;
      }
      
      InputStream is = null;
      // The path is built by plain concatenation, so responsePath needs its trailing separator;
      // for example, "resp/" with station ABC gives "resp/ABC.xml".
      File   f = new File(responsePath + sd.getName() + ".xml");
      // Files larger than 500000 bytes are rejected before any parsing.
      if (f.exists() && f.length() > 500000) {
         return false;     // too big - don't read it
      }
      
      if (!f.exists() && (_lastFailedIrisStation == null || !_lastFailedIrisStation.equals(sd.getName()))) {
         is =  StationXmlWebFetcher.getStationXml(sd.getMiniSeedNetwork(), sd.getName(), fdsnUrl);
         if (is == null) {
            _lastFailedIrisStation = sd.getName();
            return false;
         }
         boolean exists = false;
         f =  new File(responsePath + sd.getName() + ".xml");
         // Both streams close when the block ends, and exists becomes true once any byte has been
         // copied.
         try (InputStream in = is; OutputStream outStream = new FileOutputStream(f)) {
            
            byte[] buffer = new byte[8192];
            int bytesRead;
            // write bytes from the input stream to the file
            while ((bytesRead = is.read(buffer)) != -1) {
               outStream.write(buffer, 0, bytesRead);
               exists = true;
            }
            is = null;   // Because I want it to reread the file.            
         }
         // nothing was downloaded, so remove the empty file
         if (!exists) {
            f.delete();
            return false;
         }
      }
     
      if (is == null) {
         is = new FileInputStream(f);
      }
      
      // read the data from the xml doc can now process the file.
      readDox = null;
      Document doc;
      try {
         doc = createReadDoc(is);
      } finally {
         is.close();
      }

      // readStation runs only on a successful parse, so a true result means the file was read into
      // sd.
      this.readStation(doc, sd);
      return true;  // It was read.
   }
   
   

   public static String nodeToString(Node node)
   {
      // Serializes the node with no XML declaration; on a transformer failure a message is printed
      // and whatever was written so far is returned.
      StringWriter sw = new StringWriter();
      try
      {
         Transformer t = TransformerFactory.newInstance().newTransformer();
         t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         t.transform(new DOMSource(node), new StreamResult(sw));
      }
      catch (TransformerException te)
      {
         System.out.println("StationXML.nodeToString Transformer Exception");
      }
      return sw.toString();
   }    
   
   private String getInfo() {
      // Returns "" before any read has stored text.
      if (_txt == null) return "";
      
      String info = StrUtils.replace(_txt, "<", "&lt;");
      info        = StrUtils.replace(info, ">","&gt;");
      // Order matters: angle brackets are escaped before the bold tags are inserted, so the
      // inserted tags stay live markup. Tag text is shown plain and content between tags is bold.
      // For example, "<a>x</a>" becomes "</b>&lt;a&gt;<b>x</b>&lt;/a&gt;<b>".
      info        = StrUtils.replace(info,"&lt;", "</b>&lt;");
      info        = StrUtils.replace(info, "&gt;", "&gt;<b>");
      // Newlines become line breaks after the bold tags are inserted; the tags themselves contain
      // no newline.
      info        = StrUtils.replace(info, "\n", "<br>");
      // Spaces are converted last because none of the inserted tags contain one. The font wrapper
      // is added afterwards because its attribute needs a real space.
      info        = StrUtils.replace(info, " ", "&nbsp;");
      info = "<font face=\"monospace\">" + info + "</font>";
      return info;

   }

   /**
    * Applies to later readStation calls only.
    */
   public void setReadHealth(boolean readHealth) {
      _readHealth = readHealth;
   }

   /**
    * Takes effect on the next download in addResponse.
    */
   public void setFdsnUrl(String fdsnUrl) {
      this.fdsnUrl = fdsnUrl;
   }

   

   
}
