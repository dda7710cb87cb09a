/*
 * Looks up the time zone of a latitude and longitude at a given instant by querying an HTTP JSON
 * time zone service, then formats that instant as UTC and local time strings. The static get
 * method is the entry point: it builds a key from truncated coordinates and a time bucket and
 * returns a cached instance on a hit. On a miss it creates an instance, calls read to fetch and
 * parse the reply into public fields, and caches the instance only when the service reported OK.
 * getGMTOffsetStr turns the parsed offsets into text that getLocalTimeStr and toString use with
 * the per-instance formatter, and the zone name is mapped to an abbreviation through ABBREVS.
 * Cached instances are shared between callers of get, so changes to their public fields or
 * formatter are seen by later callers.
 */
package com.garderel.geo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Each instance holds one lookup: its inputs, the parsed reply fields and its own date formatter,
 * all in public mutable fields.
 */
public class GoogleTimeZone {

    /**
     * Maps key strings to instances whose read completed with status OK. There is no eviction by
     * age: get empties the whole map once it holds more than 500 entries, just before adding the
     * next one, so it never holds more than 501.
     */
    public static HashMap<String, GoogleTimeZone> _cache = new HashMap<>();

    /**
     * The service's address. The setting googletimezone.url (a system property) points it at
     * another server.
     */
    public static String SERVICE_URL = System.getProperty("googletimezone.url",
            "https://maps.googleapis.com/maps/api/timezone/json");
    
    /**
     * Runs the lookup at once and drops read's boolean result, so a caller of this constructor
     * must inspect _status to learn whether it worked. read is final, so a subclass cannot replace
     * what runs here.
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public GoogleTimeZone(double lat, double lon, long epochMillisecs) {
        read(lat, lon, epochMillisecs);
    }
    
    /**
     * Leaves every field at its default so that get can fill it through read afterwards; until
     * then key() reflects 0.0, 0.0 and 0.
     */
    public GoogleTimeZone() {
        
    }
    
    public String key() {
        // Rebuilt from the stored inputs, which read sets before any network work, so it equals
        // the key get computed from the same arguments.
        return key(_lat, _lon, _epochMillisecs);
    }
    
    /**
     * The third value is handed to read as its epochMillisecs, so it is treated as milliseconds:
     * read divides it by 1000 for the request and the string methods build a Date from it. On a
     * miss the fresh instance is returned even when the lookup failed, but it is not cached, so
     * the next call with the same key asks the service again.
     */
    public static GoogleTimeZone get(double lat, double lon, long epochSecs) {
        String k = key(lat, lon, epochSecs);
        // A hit returns the very instance stored earlier, so every caller with that key shares its
        // fields and its formatter.
        GoogleTimeZone tz = _cache.get(k);
        if (tz == null) {
            tz = new GoogleTimeZone();
            // True means the HTTP exchange finished without an exception. It does not mean the
            // service answered "OK", so the status is checked as well before caching.
            boolean ok = tz.read(lat, lon, epochSecs);
            if (ok && "OK".equals(tz._status)) {
                // The whole map is cleared rather than single entries evicted; after this only the
                // new entry remains.
                if (_cache.size() > 500) {
                    _cache.clear();
                }
                _cache.put(tz.key(), tz);
            }
        }
        return tz;
    }
    
    public static String key(double lat, double lon, long epochSecs) {
        // Joins three integers with no separator: latitude times two and longitude times two, both
        // truncated toward zero so 0.4 and -0.4 fall in the same cell 0, and the time value
        // divided by 14400. Example: lat 10.3, lon 20.8 and time 28800 give 20, 41 and 2, hence
        // the key "20412".
        return "" + (int)(lat*2) + (int)(lon*2) + epochSecs/14400L;
        
    }
    
    protected final boolean read (double lat, double lon, long epochMillisecs) {
        // Becomes true only when the request was sent and the whole body was read; it stays false
        // after any caught I/O failure.
        boolean ok = false;
        // The inputs are stored before the request so key() and toString describe the requested
        // point even when the lookup fails. Parsed fields are not reset here, so an instance that
        // is read twice keeps earlier values for any field the new reply lacks.
        _lat = lat;
        _lon = lon;
        _epochMillisecs = epochMillisecs;
        try {
            // The service gets whole seconds: a value of 1516116360123 becomes
            // timestamp=1516116360, since the long division truncates.
            String s = SERVICE_URL + "?location="
                    + _lat + "," + _lon + "&timestamp=" + _epochMillisecs/1000L;
System.out.println("Request: " + s);                    
            URL u = new URL(s);
            // openConnection does not contact the server yet; the cast holds for http and https
            // addresses because HttpsURLConnection extends HttpURLConnection.
            HttpURLConnection http = (HttpURLConnection) u.openConnection();
            try {
            // Connecting and reading each give up after two seconds; a timeout surfaces as an
            // IOException and lands in the catch below.
            http.setConnectTimeout(2000);
            http.setReadTimeout(2000);
            http.setRequestMethod("GET");
            // Sends the request and waits for the status line; the code itself is not examined.
            // For an error status, getInputStream throws an IOException, which ends in the catch
            // block with _status set to "exception".
            http.getResponseCode();
          try (BufferedReader in = new BufferedReader(
                  new InputStreamReader(http.getInputStream()))) {
          String inputLine;
          StringBuilder content = new StringBuilder();
          // The parser needs the reply to put each field on its own line, as a pretty-printed JSON
          // object does; a reply on a single line yields no fields.
          while ((inputLine = in.readLine()) != null) {
              // The raw line goes into _response before the edits below, so _response keeps the
              // original text, joined without the line breaks readLine removes.
              content.append(inputLine);
              // Reduces the line to key:value. Trace for a line reading "dstOffset" : 3600, with
              // its quotes: the first replace leaves "dstOffset" :3600, and removing quotes and
              // commas leaves dstOffset :3600, which splits into "dstOffset " and "3600". Commas
              // and quotes inside string values are removed as well.
              inputLine = inputLine.replace(": ", ":");
              inputLine = inputLine.replace("\"", "");
              inputLine = inputLine.replace(",", "");
              String[] bits = inputLine.split(":");
              // Only lines that split into exactly two pieces are used; braces and any value that
              // itself holds a colon are skipped. Keys are matched with contains, and timeZoneId
              // is tested before timeZoneName.
              if (bits.length == 2) {
                  if (bits[0].contains("dstOffset")) {
                      // parseInt needs the piece to be a plain integer; anything else throws
                      // NumberFormatException, which propagates to the caller because only
                      // IOException is caught here. The offsets are in seconds, as getGMTOffsetStr
                      // divides by 3600.
                      _dstOffset = Integer.parseInt(bits[1]);
                  } else if (bits[0].contains("rawOffset")) {
                      _rawOffset = Integer.parseInt(bits[1]);
                  } else if (bits[0].contains("status")) {
                      // The service's status word, such as OK; get caches only when it is exactly
                      // "OK".
                      _status = bits[1];
                  } else if (bits[0].contains("timeZoneId")) {
                      _timeZoneId = bits[1];
                  } else if (bits[0].contains("timeZoneName")) {
                      _timeZoneName = bits[1];
                      // The abbreviation is computed locally from the reply's name through
                      // ABBREVS; a name not in the table leaves an empty string.
                      _timeZoneAbbrev = getAbbreviation(_timeZoneName);
                  }
              }
          }
          in.close();
          _response = content.toString();
          System.out.println("Response:\n" + _response + "\n");
          // Set only after the whole body was read; fields parsed from earlier lines of a partly
          // read body stay set even when an exception leaves ok false.
          ok = true;             
            
          }
            } finally {
                // Runs after success and failure alike, once the reader has been closed by the
                // try-with-resources block.
                http.disconnect();
            }
        } catch (MalformedURLException mue) {
            // This handler must come before the IOException one because MalformedURLException is a
            // subclass of it; a bad googletimezone.url setting ends up here. Both handlers record
            // "exception" and the message, and neither resets the parsed fields.
            _status = "exception";
            _response = mue.getMessage();
        } catch (IOException ioe) {
            _status = "exception";
            _response = ioe.getMessage();
        }
        return ok;
    }
    
    /**
     * Rows of {abbreviation, full name} searched in order by getAbbreviation. Names repeat, some
     * with two different abbreviations, so the earlier row decides: "Chile Standard Time" yields
     * CLT rather than the later CLST, and "Iran Daylight Time" yields IRDT rather than IDT.
     */
    public static final String[][] ABBREVS 
            = new String[][] {
                {"A","Alpha Time Zone"},
                {"ACDT","Australian Central Daylight Time"},
                {"CDT","Central Daylight Time"},
                {"CDST","Central Daylight Savings Time"},
                {"ACST","Australian Central Standard Time"},
                {"CST","Central Standard Time"},
                {"ACT","Acre Time"},
                {"ACT","Australian Central Time"},
                {"ACWST","Australian Central Western Standard Time"},
                {"ADT","Arabia Daylight Time"},
                {"AST","Arabia Summer Time"},
                {"ADT","Atlantic Daylight Time"},
                {"ADST","Atlantic Daylight Saving Time"},
                {"AST","Atlantic Summer Time"},
                {"HAA","Heure Avancée de l\'Atlantique"},
                {"AEDT","Australian Eastern Daylight Time"},
                {"EDT","Eastern Daylight Time"},
                {"EDST","Eastern Daylight Saving Time"},
                {"AEST","Australian Eastern Standard Time"},
                {"EST","Eastern Standard Time"},
                {"AET","Australian Eastern Time"},
                {"AET","Australian Eastern Time"},
                {"AFT","Afghanistan Time"},
                {"AKDT","Alaska Daylight Time"},
                {"ADST","Alaska Daylight Saving Time"},
                {"AKST","Alaska Standard Time"},
                {"AT","Alaska Time"},
                {"ALMT","Alma-Ata Time"},
                {"AMST","Amazon Summer Time"},
                {"AMST","Armenia Summer Time"},
                {"AMDT","Armenia Daylight Time"},
                {"AMT","Amazon Time"},
                {"AMT","Armenia Time"},
                {"ANAST","Anadyr Summer Time"},
                {"ANAT","Anadyr Time"},
                {"AQTT","Aqtobe Time"},
                {"ART","Argentina Time"},
                {"AST","Arabia Standard Time"},
                {"AST","Arabic Standard Time"},
                {"AST","Al Manamah Standard Time"},
                {"AST","Atlantic Standard Time"},
                {"AT","Atlantic Time"},
                {"AST","Tiempo Estándar del Atlántico"},
                {"HNA","Heure Normale de l\'Atlantique"},
                {"AT","Atlantic Time"},
                {"AWDT","Australian Western Daylight Time"},
                {"WDT","Western Daylight Time"},
                {"WST","Western Summer Time"},
                {"AWST","Australian Western Standard Time"},
                {"WST","Western Standard Time"},
                {"WAT","Western Australia Time"},
                {"AZOST","Azores Summer Time"},
                {"AZODT","Azores Daylight Time"},
                {"AZOT","Azores Time"},
                {"AZOST","Azores Standard Time"},
                {"AZST","Azerbaijan Summer Time"},
                {"AZT","Azerbaijan Time"},
                {"AoE","Anywhere on Earth"},
                {"B","Bravo Time Zone"},
                {"BNT","Brunei Darussalam Time"},
                {"BDT","Brunei Time"},
                {"BOT","Bolivia Time"},
                {"BRST","Brasília Summer Time"},
                {"BST","Brazil Summer Time"},
                {"BST","Brazilian Summer Time"},
                {"BRT","Brasília Time"},
                {"BT","Brazil Time"},
                {"BT","Brazilian Time"},
                {"BST","Bangladesh Standard Time"},
                {"BST","Bougainville Standard Time"},
                {"BST","British Summer Time"},
                {"BDT","British Daylight Time"},
                {"BDST","British Daylight Saving Time"},
                {"BTT","Bhutan Time"},
                {"C","Charlie Time Zone"},
                {"CAST","Casey Time"},
                {"CAT","Central Africa Time"},
                {"CCT","Cocos Islands Time"},
                {"CDT","Central Daylight Time"},
                {"CDST","Central Daylight Saving Time"},
                {"NACDT","North American Central Daylight Time"},
                {"HAC","Heure Avancée du Centre"},
                {"CDT","Cuba Daylight Time"},
                {"CEST","Central European Summer Time"},
                {"CEDT","Central European Daylight Time"},
                {"ECST","European Central Summer Time"},
                {"MESZ","Mitteleuropäische Sommerzeit"},
                {"CET","Central European Time"},
                {"ECT","European Central Time"},
                {"CET","Central Europe Time"},
                {"MEZ","Mitteleuropäische Zeit"},
                {"CHADT","Chatham Island Daylight Time"},
                {"CDT","Chatham Daylight Time"},
                {"CHAST","Chatham Island Standard Time"},
                {"CHOST","Choibalsan Summer Time"},
                {"CHODT","Choibalsan Daylight Time"},
                {"CHODST","Choibalsan Daylight Saving Time"},
                {"CHOT","Choibalsan Time"},
                {"CHUT","Chuuk Time"},
                {"CIDST","Cayman Islands Daylight Saving Time"},
                {"CIST","Cayman Islands Standard Time"},
                {"CIT","Cayman Islands Time"},
                {"CKT","Cook Island Time"},
                {"CLST","Chile Summer Time"},
                {"CLDT","Chile Daylight Time"},
                {"CLT","Chile Standard Time"},
                {"CT","Chile Time"},
                {"CLST","Chile Standard Time"},
                {"COT","Colombia Time"},
                {"CST","Central Standard Time"},
                {"CT","Central Time"},
                {"NACST","North American Central Standard Time"},
                {"CST","Tiempo Central Estándar"},
                {"HNC","Heure Normale du Centre"},
                {"CST","China Standard Time"},
                {"CST","Cuba Standard Time"},
                {"CT","Central Time"},
                {"CVT","Cape Verde Time"},
                {"CXT","Christmas Island Time"},
                {"ChST","Chamorro Standard Time"},
                {"GST","Guam Standard Time"},
                {"D","Delta Time Zone"},
                {"DAVT","Davis Time"},
                {"DDUT","Dumont-d\'Urville Time"},
                {"E","Echo Time Zone"},
                {"EASST","Easter Island Summer Time"},
                {"EADT","Easter Island Daylight Time"},
                {"EAST","Easter Island Standard Time"},
                {"EAT","Eastern Africa Time"},
                {"EAT","East Africa Time"},
                {"ECT","Ecuador Time"},
                {"EDT","Eastern Daylight Time"},
                {"EDST","Eastern Daylight Savings Time"},
                {"NAEDT","North American Eastern Daylight Time"},
                {"HAE","Heure Avancée de l\'Est"},
                {"EDT","Tiempo de verano del Este"},
                {"EEST","Eastern European Summer Time"},
                {"EEDT","Eastern European Daylight Time"},
                {"OESZ","Osteuropäische Sommerzeit"},
                {"EET","Eastern European Time"},
                {"OEZ","Osteuropäische Zeit"},
                {"EGST","Eastern Greenland Summer Time"},
                {"EGST","East Greenland Summer Time"},
                {"EGT","East Greenland Time"},
                {"EGT","Eastern Greenland Time"},
                {"EST","Eastern Standard Time"},
                {"ET","Eastern Time"},
                {"NAEST","North American Eastern Standard Time"},
                {"ET","Tiempo del Este"},
                {"HNE","Heure Normale de l\'Est"},
                {"ET","Eastern Time"},
                {"F","Foxtrot Time Zone"},
                {"FET","Further-Eastern European Time"},
                {"FJST","Fiji Summer Time"},
                {"FJDT","Fiji Daylight Time"},
                {"FJT","Fiji Time"},
                {"FKST","Falkland Islands Summer Time"},
                {"FKDT","Falkland Island Daylight Time"},
                {"FKT","Falkland Island Time"},
                {"FKST","Falkland Island Standard Time"},
                {"FNT","Fernando de Noronha Time"},
                {"G","Golf Time Zone"},
                {"GALT","Galapagos Time"},
                {"GAMT","Gambier Time"},
                {"GAMT","Gambier Islands Time"},
                {"GET","Georgia Standard Time"},
                {"GFT","French Guiana Time"},
                {"GILT","Gilbert Island Time"},
                {"GMT","Greenwich Mean Time"},
                {"UTC","Coordinated Universal Time"},
                {"GT","Greenwich Time"},
                {"GST","Gulf Standard Time"},
                {"GST","South Georgia Time"},
                {"GYT","Guyana Time"},
                {"H","Hotel Time Zone"},
                {"HADT","Hawaii-Aleutian Daylight Time"},
                {"HDT","Hawaii Daylight Time"},
                {"HAST","Hawaii-Aleutian Standard Time"},
                {"HST","Hawaii Standard Time"},
                {"HKT","Hong Kong Time"},
                {"HOVST","Hovd Summer Time"},
                {"HOVDT","Hovd Daylight Time"},
                {"HOVDST","Hovd Daylight Saving Time"},
                {"HOVT","Hovd Time"},
                {"I","India Time Zone"},
                {"ICT","Indochina Time"},
                {"IDT","Israel Daylight Time"},
                {"IOT","Indian Chagos Time"},
                {"IRDT","Iran Daylight Time"},
                {"IRST","Iran Summer Time"},
                {"IDT","Iran Daylight Time"},
                {"IRKST","Irkutsk Summer Time"},
                {"IRKT","Irkutsk Time"},
                {"IRST","Iran Standard Time"},
                {"IT","Iran Time"},
                {"IST","India Standard Time"},
                {"IT","India Time"},
                {"IST","Indian Standard Time"},
                {"IST","Irish Standard Time"},
                {"IST","Irish Summer Time"},
                {"IST","Israel Standard Time"},
                {"JST","Japan Standard Time"},
                {"K","Kilo Time Zone"},
                {"KGT","Kyrgyzstan Time"},
                {"KOST","Kosrae Time"},
                {"KRAST","Krasnoyarsk Summer Time"},
                {"KRAT","Krasnoyarsk Time"},
                {"KST","Korea Standard Time"},
                {"KST","Korean Standard Time"},
                {"KT","Korea Time"},
                {"KUYT","Kuybyshev Time"},
                {"SAMST","Samara Summer Time"},
                {"L","Lima Time Zone"},
                {"LHDT","Lord Howe Daylight Time"},
                {"LHST","Lord Howe Standard Time"},
                {"LINT","Line Islands Time"},
                {"M","Mike Time Zone"},
                {"MAGST","Magadan Summer Time"},
                {"MAGST","Magadan Island Summer Time"},
                {"MAGT","Magadan Time"},
                {"MAGT","Magadan Island Time"},
                {"MART","Marquesas Time"},
                {"MAWT","Mawson Time"},
                {"MDT","Mountain Daylight Time"},
                {"MDST","Mountain Daylight Saving Time"},
                {"NAMDT","North American Mountain Daylight Time"},
                {"HAR","Heure Avancée des Rocheuses"},
                {"MHT","Marshall Islands Time"},
                {"MMT","Myanmar Time"},
                {"MSD","Moscow Daylight Time"},
                {"Moscow Summer Time"},
                {"MSK","Moscow Standard Time"},
                {"MCK","Moscow Time"},
                {"MST","Mountain Standard Time"},
                {"MT","Mountain Time"},
                {"NAMST","North American Mountain Standard Time"},
                {"HNR","Heure Normale des Rocheuses"},
                {"MT","Mountain Time"},
                {"MUT","Mauritius Time"},
                {"MVT","Maldives Time"},
                {"MYT","Malaysia Time"},
                {"MST","Malaysian Standard Time"},
                {"N","November Time Zone"},
                {"NCT","New Caledonia Time"},
                {"NDT","Newfoundland Daylight Time"},
                {"HAT","Heure Avancée de Terre-Neuve"},
                {"NFT","Norfolk Time"},
                {"NFT","Norfolk Island Time"},
                {"NOVST","Novosibirsk Summer Time"},
                {"OMSST","Omsk Summer Time"},
                {"NOVT","Novosibirsk Time"},
                {"OMST","Omsk Standard Time"},
                {"NPT","Nepal Time"},
                {"NRT","Nauru Time"},
                {"NST","Newfoundland Standard Time"},
                {"HNT","Heure Normale de Terre-Neuve"},
                {"NUT","Niue Time"},
                {"NZDT","New Zealand Daylight Time"},
                {"NZST","New Zealand Standard Time"},
                {"O","Oscar Time Zone"},
                {"OMSST","Omsk Summer Time"},
                {"NOVST","Novosibirsk Summer Time"},
                {"OMST","Omsk Standard Time"},
                {"OMST","Omsk Time"},
                {"NOVT","Novosibirsk Time"},
                {"ORAT","Oral Time"},
                {"P","Papa Time Zone"},
                {"PDT","Pacific Daylight Time"},
                {"PDST","Pacific Daylight Saving Time"},
                {"NAPDT","North American Pacific Daylight Time"},
                {"HAP","Heure Avancée du Pacifique"},
                {"PET","Peru Time"},
                {"PETST","Kamchatka Summer Time"},
                {"PETT","Kamchatka Time"},
                {"PETT","Petropavlovsk-Kamchatski Time"},
                {"PGT","Papua New Guinea Time"},
                {"PHOT","Phoenix Island Time"},
                {"PHT","Philippine Time"},
                {"PST","Philippine Standard Time"},
                {"PKT","Pakistan Standard Time"},
                {"PKT","Pakistan Time"},
                {"PMDT","Pierre & Miquelon Daylight Time"},
                {"PMST","Pierre & Miquelon Standard Time"},
                {"PONT","Pohnpei Standard Time"},
                {"PST","Pacific Standard Time"},
                {"PT","Pacific Time"},
                {"NAPST","North American Pacific Standard Time"},
                {"PT","Tiempo del Pacífico"},
                {"HNP","Heure Normale du Pacifique"},
                {"PST","Pitcairn Standard Time"},
                {"PT","Pacific Time"},
                {"PWT","Palau Time"},
                {"PYST","Paraguay Summer Time"},
                {"PYT","Paraguay Time"},
                {"PYT","Pyongyang Time"},
                {"PYST","Pyongyang Standard Time"},
                {"Q","Quebec Time Zone"},
                {"QYZT","Qyzylorda Time"},
                {"R","Romeo Time Zone"},
                {"RET","Reunion Time"},
                {"ROTT","Rothera Time"},
                {"S","Sierra Time Zone"},
                {"SAKT","Sakhalin Time"},
                {"SAMT","Samara Time"},
                {"SAMT","Samara Standard Time"},
                {"SAST","South Africa Standard Time"},
                {"SAST","South African Standard Time"},
                {"SBT","Solomon Islands Time"},
                {"SBT","Solomon Island Time"},
                {"SCT","Seychelles Time"},
                {"SGT","Singapore Time"},
                {"SST","Singapore Standard Time"},
                {"SRET","Srednekolymsk Time"},
                {"SRT","Suriname Time"},
                {"SST","Samoa Standard Time"},
                {"SYOT","Syowa Time"},
                {"T","Tango Time Zone"},
                {"TAHT","Tahiti Time"},
                {"TFT","French Southern and Antarctic Time"},
                {"KIT","Kerguelen (Islands) Time"},
                {"TJT","Tajikistan Time"},
                {"TKT","Tokelau Time"},
                {"TLT","East Timor Time"},
                {"TMT","Turkmenistan Time"},
                {"TOST","Tonga Summer Time"},
                {"TOT","Tonga Time"},
                {"TRT","Turkey Time"},
                {"TVT","Tuvalu Time"},
                {"U","Uniform Time Zone"},
                {"ULAST","Ulaanbaatar Summer Time"},
                {"ULAST","Ulan Bator Summer Time"},
                {"ULAT","Ulaanbaatar Time"},
                {"ULAT","Ulan Bator Time"},
                {"UTC","Coordinated Universal Time"},
                {"UYST","Uruguay Summer Time"},
                {"UYT","Uruguay Time"},
                {"UZT","Uzbekistan Time"},
                {"V","Victor Time Zone"},
                {"VET","Venezuelan Standard Time"},
                {"HLV","Hora Legal de Venezuela"},
                {"VLAST","Vladivostok Summer Time"},
                {"VLAT","Vladivostok Time"},
                {"VOST","Vostok Time"},
                {"VUT","Vanuatu Time"},
                {"EFATE","Efate Time"},
                {"W","Whiskey Time Zone"},
                {"WAKT","Wake Time"},
                {"WARST","Western Argentine Summer Time"},
                {"WAST","West Africa Summer Time"},
                {"WAT","West Africa Time"},
                {"WEST","Western European Summer Time"},
                {"WEDT","Western European Daylight Time"},
                {"WESZ","Westeuropäische Sommerzeit"},
                {"WET","Western European Time"},
                {"GMT","Greenwich Mean Time"},
                {"WEZ","Westeuropäische Zeit"},
                {"WFT","Wallis and Futuna Time"},
                {"WGST","Western Greenland Summer Time"},
                {"WGST","West Greenland Summer Time"},
                {"WGT","West Greenland Time"},
                {"WGT","Western Greenland Time"},
                {"WIB","Western Indonesian Time"},
                {"WIB","Waktu Indonesia Barat"},
                {"WIT","Eastern Indonesian Time"},
                {"WIT","Waktu Indonesia Timur"},
                {"WITA","Central Indonesian Time"},
                {"WITA","Waktu Indonesia Tengah"},
                {"WST","West Samoa Time"},
                {"ST","Samoa Time"},
                {"WST","Western Sahara Summer Time"},
                {"WT","Western Sahara Standard Time"},
                {"WT","Western Sahara Time"},
                {"X","X-ray Time Zone"},
                {"Y","Yankee Time Zone"},
                {"YAKST","Yakutsk Summer Time"},
                {"YAKT","Yakutsk Time"},
                {"YAPT","Yap Time"},
                {"YEKST","Yekaterinburg Summer Time"},
                {"YEKT","Yekaterinburg Time"},
                {"Z","Zulu Time Zone"}
            };
    
    public static String getAbbreviation(String timeZoneName) {
        // Scans every row on each call and compares case-insensitively. Example: "central standard
        // time" matches the first {"CST", "Central Standard Time"} row and returns CST.
        for (String[] zone : ABBREVS) {
            // some entries carry only a name and no abbreviation
            if (zone.length > 1 && timeZoneName.equalsIgnoreCase(zone[1])) {
                return zone[0];
            }
        }
        // No row matched, so the result is the empty string, which read stores as _timeZoneAbbrev.
        return "";
    }
    
    @Override
    public String toString() {
        Date d = new Date(_epochMillisecs);
        // _fmt is shared by this object's formatting methods, and each one sets its zone before
        // formatting; here it is GMT, so the first date line shows UTC.
        _fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Coordinates are narrowed to float before %.5f, so the printed digits come from the float
        // value. The concatenation runs left to right, calling getUTCTimeStr and then
        // getLocalTimeStr, which leaves _fmt in the local offset zone after this call.
        return String.format("(%.5f, %.5f)\n", (float) _lat, (float) _lon)
                + _fmt.format(d) + " (" + _epochMillisecs + ") dst: " + _dstOffset 
                + " raw: " + _rawOffset + " " + getGMTOffsetStr() + "\n"
                + _timeZoneId + " - " + _timeZoneName + " - " + _timeZoneAbbrev + "\n"
                + getUTCTimeStr() + "\n"
                + getLocalTimeStr();
    }
    
    public String getUTCTimeStr() {
        Date d = new Date(_epochMillisecs);
        _fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The suffix is a fixed literal and is not computed from any offset.
        return _fmt.format(d) + "+0:00";
    }
    
    public String getLocalTimeStr() {
        Date d = new Date(_epochMillisecs);
        String gmtStr = getGMTOffsetStr();
        // getGMTOffsetStr gives forms such as +2:00 or -5:00, which with the GMT prefix form a
        // custom zone ID such as GMT+2:00 that TimeZone.getTimeZone accepts. Example: 12:00 UTC
        // with an offset of +2:00 prints 14:00 followed by +2:00.
        _fmt.setTimeZone(TimeZone.getTimeZone("GMT" + gmtStr));
        return _fmt.format(d) + gmtStr;
    }
    
    public String getGMTOffsetStr() {
        // The total offset is the standard offset plus the daylight shift. Example: raw 3600 and
        // dst 3600 give 7200 seconds, which is 2 hours and 0 minutes, so the result is +2:00.
        int seconds = _dstOffset + _rawOffset;
        // Hours and minutes come from the magnitude so that integer division gives the same parts
        // for negative offsets, and the sign is put back on the hours afterwards. Example: -12600
        // seconds gives abssec 12600, hours 3 and minutes 30, then hours -3, so the result is
        // -3:30.
        int abssec = Math.abs(seconds);
        int hours = abssec/3600;
        int minutes = (abssec - hours*3600)/60;
        if (seconds < 0) {
            hours = -hours;
        }
        // The + flag always prints a sign, and width 2 includes that sign, so one-digit hours show
        // as +5 and two-digit hours as +10; minutes are zero-padded to two digits.
        return String.format("%+02d:%02d", hours, minutes);
    }

    
    /**
     * The looked-up instant in milliseconds since the epoch; read sends it divided by 1000, and
     * the string methods build a Date from it.
     */
    public long            _epochMillisecs;
    public double          _lat        = 0.0;
    public double          _lon        = 0.0;
    /**
     * The daylight shift and standard offset from UTC, in seconds, as parsed from the reply; both
     * stay 0 when the reply lacks them.
     */
    public int             _dstOffset  = 0;
    public int             _rawOffset  = 0;
    public String          _timeZoneId = "";
    public String          _timeZoneName = "";
    public String          _timeZoneAbbrev = "";
    /**
     * Empty before any lookup, the service's word after a reply, or "exception" after a caught I/O
     * failure.
     */
    public String          _status     = "";
    /**
     * Holds either the whole reply body without line breaks or the exception message.
     */
    public String          _response   = "";
    public TimeZone        _tz         = null;
    
    /**
     * The pattern has no zone designator, so the zone always comes from whatever the formatter has
     * been set to; main parses its argument as GMT.
     */
    public final static String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * One formatter per instance, set to a new zone by each formatting method before use.
     */
    public SimpleDateFormat _fmt = new SimpleDateFormat(DATEFORMAT);

    /**
     * Takes latitude and longitude as the first two arguments. An optional third argument is a
     * time in DATEFORMAT read as GMT, and without it the current time is used.
     */
    public static void main(String[] args) {
        double lat = Double.parseDouble(args[0]);
        double lon = Double.parseDouble(args[1]);
        Date d;
        SimpleDateFormat fmt = new SimpleDateFormat(DATEFORMAT);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if (args.length > 2) {
                System.out.println("Supplied Time:" + args[2]);
                d = fmt.parse(args[2]);
            } else {
                d = new Date();
            }
            System.out.println("parsed: " + d.toString());
        } catch (ParseException pe) {
            // On a date that cannot be parsed it prints an example of the expected form and
            // returns before any request is made.
            System.out.println("Failed to parse date " + args[2]);
            System.out.println("Try similar to: \u201c2018-01-16T15:26:00.123");
            return;            
        }

        // The millisecond value goes to get, which passes it on to read unchanged.
        long millisecs = d.getTime();
        GoogleTimeZone tz = GoogleTimeZone.get(lat, lon, millisecs);
        // This changes the formatter of an instance that get may have cached and may share with
        // other callers.
        tz._fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        System.out.println(tz);
        
        System.out.println("Status:" + tz._status);
        // A second lookup north and west of the first point. 0.6f is a float widened to double, so
        // the shift is close to but not exactly 0.6 degrees, and whether this reaches the service
        // again depends on whether its key differs from the first.
        tz = GoogleTimeZone.get(lat + 0.6f, lon - 0.6f, millisecs);
        System.out.println(tz);
    }
    
}
