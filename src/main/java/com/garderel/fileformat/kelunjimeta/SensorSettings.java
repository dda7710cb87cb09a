/*
 * Loads sensor presets from a comma-separated file under a base directory into a cached list of
 * string arrays, then serves them as a JSON array, as name and id pairs, or as lookups between
 * list position and the id column. The constructor fills the cache through getSensors, which reads
 * rows with readFile, trims them, strips quotes and swaps each enumerated column for its table
 * index as a decimal string. Later calls reuse the same cached list.
 */
package com.garderel.fileformat.kelunjimeta;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
   Sensor presets are read from a comma-separated settings file, one sensor per line.
   Column order follows FIELDS; enumerated columns are replaced by their index
   in the matching table (CAL_ENABLE, VOLT_NCURRENT, DIFF_NSE, UNITS, CAL_TYPE, CAL_HZ, HPF).
*/

public class SensorSettings {
	
	final static String[] CAL_ENABLE = {"0", "CAL_GND", "CAL_5V"} ;
	final static String[] VOLT_NCURRENT = { "FALSE", "TRUE" };
	final static String[] DIFF_NSE = { "DIFF", "SE"} ;
	final static String[] UNITS = { "T_VELOCITY", "T_ACCEL", "T_PRESSURE", "T_ROTATION", "T_DISPLACEMENT", "T_OTHER", "T_VOLTAGE" } ;
	final static String[] CAL_TYPE = { "0", "SINE_S", "SINE_M", "SINE_L", "SINE_XL", "STEP_S", "STEP_M", "STEP_L", "STEP_XL"} ;
	final static String[] CAL_HZ = { "CAL_1Hz", "CAL_5Hz", "CAL_10Hz", "CAL_50Hz", "CAL_100Hz", "CAL_500Hz", "CAL_1000Hz"} ;
	final static String[] HPF = { "OFF", "ON" } ;
	final public static int SENSITIVITY_I = 0;
	final public static int CAL_ENABLE_I = 1;
	final public static int VOLT_NCURRENT_I = 2;
	final public static int DIFF_NSE_I = 3;
	final public static int UNITS_I = 4;
	final public static int CAL_DURATION_I = 5;
	final public static int CAL_TYPE_I = 6;
	final public static int CAL_HZ_I = 7;
	final public static int NAME_I = 8;
	final public static int DELAY_I = 9;
	final public static int ID_I = 10;
	final public static int HPF_I = 11;
	final static public String[] FIELDS = {"sensitivity", "cal_enable", "input_mode", "input_differential", "units", "cal_duration", "cal_type", "cal_frequency", "name", "delay", "id", "hpf_enable"};
	/**
	 * Joined to the base path in readFile, so an empty path yields the file name as it stands.
	 */
	final static String FILENAME = "/settings/gecko_sensors" ;
	private String _path ;
	/**
	 * Null until the first getSensors call, then the shared cache for every other method.
	 */
	ArrayList<String[]> _sensors = null ;
	

	public SensorSettings(String path){

		// Adds a separator unless there is one already, so "data" becomes "data/" while an empty
		// path stays empty.
		if(!path.endsWith("/") && !path.equals("")) path += "/" ;
		_path = path ;
		
		getSensors() ;
		
	}
	
	public String getJson(){
		JSONArray jArry = new JSONArray() ;
		JSONObject jObj ;
		
		for(String[] sensor : _sensors){
			jObj = new JSONObject() ;
			for(int i=0 ; i<sensor.length ; i++){
				// Keys come from FIELDS by column position, so the column order in the file fixes
				// the JSON key names.
				jObj.put(FIELDS[i], sensor[i]) ;
			}
			jArry.put(jObj) ;
		}
		return jArry.toString();

	}
	
	public String[][] getSensorNamesAndIds(){
        int len = _sensors.size() ;
        int i=0 ;
		String[][] sensorNames = new String[len][2];
		for(String[] sensor : _sensors){
		// readFile already drops rows with fewer than 11 columns, so this check does not skip
		// cached rows.
		if(sensor.length < 11) {
            System.out.println("\"settings/gecko_sensors\" Error line "+ i + "  len=" + sensor.length +"   ") ;
            continue;
        }
        sensorNames[i][0] = sensor[NAME_I] ;
        sensorNames[i][1] = sensor[ID_I] ;
		i++ ;
		}

        return sensorNames ;

	}

	

	public final ArrayList<String[]> getSensors(){

		// Returns the cached list as it is, so rows are normalized and mapped only once.
		if(_sensors != null){
			return _sensors;
		}

		
		ArrayList<String[]> sensors = readFile() ;
		for(String[] sensor : sensors){
			if(sensor.length <= 1){
				continue;
			}
			for(int i=0; i<sensor.length; i++){
				sensor[i] = sensor[i].trim() ;
				sensor[i] = sensor[i].replace("\"", "") ;
			}
	
			// After this mapping the enumerated columns hold index strings; for example "CAL_5V"
			// becomes "2".
			sensor[CAL_ENABLE_I] = getIndex(sensor[CAL_ENABLE_I],   CAL_ENABLE);
			sensor[VOLT_NCURRENT_I] = getIndex(sensor[VOLT_NCURRENT_I],   VOLT_NCURRENT);
			sensor[DIFF_NSE_I] = getIndex(sensor[DIFF_NSE_I],   DIFF_NSE);
			sensor[UNITS_I] = getIndex(sensor[UNITS_I],   UNITS);
			sensor[CAL_TYPE_I] = getIndex(sensor[CAL_TYPE_I],   CAL_TYPE);
			sensor[CAL_HZ_I] = getIndex(sensor[CAL_HZ_I],   CAL_HZ);
			// The hpf column is optional, so rows with only 11 columns keep that length and get no
			// hpf value.
			if(sensor.length > HPF_I){
				sensor[HPF_I] = getIndex(sensor[HPF_I],   HPF);
			}
		}
		_sensors = sensors ;
		return sensors ;
	}



	
    
    private ArrayList<String[]> readFile(){
        BufferedReader br = null;
        String line ;
        String file = _path + FILENAME ;
        String cvsSplitBy = ","; 
        String[] sensor ;
        ArrayList<String[]> sensors = new ArrayList<String[]>();
        try {
            br = new BufferedReader(new FileReader(file));
            while ((line = br.readLine()) != null) {

                    sensor = line.split(cvsSplitBy);
                    // Lines with fewer than 11 comma-separated fields, including blank lines, are
                    // dropped here.
                    if(sensor.length < 11) {
                        continue;
                    }
                sensors.add(sensor) ;

            }

        } catch (IOException e) {
        	// A read error is only printed, so the caller gets whatever rows were read before the
        	// failure, which may be none.
        	e.printStackTrace(System.out) ;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
            		e.printStackTrace(System.out) ;
                }
            }
        }
        return sensors ;
    }

    // Unknown values map to index 1
    public static String getIndex(String val, String[] param) {
       for(int i=0; i<param.length; i++){
    	   // For example "SE" in DIFF_NSE matches at i=1 and returns "1", while a value found in
    	   // no table also returns "1".
    	   if(param[i].equals(val)){
    		  return "" + i ;
    	   } 
       }
       return "1" ;
	}


    
    // Convert NetworkId to PresetId
    public int getSensorIndex(int id){
    	String s = ""+id ;
    	return getSensorIndex(s) ;
    }
    public int getSensorIndex(String id){
    	String sid ;
    	getSensors() ;
       
		for(int i=0 ; i < _sensors.size() ; i++){
			sid = _sensors.get(i)[ID_I];
			if(sid.equals(id)){
				return i;
			}
		}
		// Returns 0 when no row matches, which is also the result when the first row matches.
		return 0 ;
    }

    
    // Convert PresetId to NetworkId
	public int getPresetId(int index) {
	  int id = 0 ;
      try{ 
    	  getSensors();
  			// An index at or beyond the list size skips the lookup and leaves id at 0.
  			if (index < _sensors.size()) {
  				String str = _sensors.get(index)[ID_I];
  				id = Integer.parseInt(str);
  			}
      } catch (NumberFormatException nfe) {
    	  System.out.println(nfe.getMessage()) ;
  		  nfe.printStackTrace(System.out) ;
  	   	  id = 0 ;
        }
  		return id;
	}
	
	
}
