package com.garderel.seismology.hypocenter;

/**
* Seismic event identified by its event code, best location code, network and name
*/
public class SeismicEvent {
	public int fEventCode; //db;
	public int fBestLocationCode;//db;
	public String fName;//db;
	public int fNetwork;//db;

	/**
	 * Defaults are event code 0, -1 for unset best location and network, and a placeholder name.
	 */
	public SeismicEvent(){
		fEventCode = 0;
		fBestLocationCode = -1;
		fNetwork = -1; 
		fName = "unknown";
	}
	/**
	 * Built through the constructor rather than super.clone(), so no Cloneable is needed; the name
	 * String is shared.
	 */
	protected Object clone() throws CloneNotSupportedException {
		SeismicEvent evt = new SeismicEvent();
		evt.fEventCode = this.fEventCode;
		evt.fBestLocationCode = this.fBestLocationCode;
		evt.fName = this.fName;
		evt.fNetwork = this.fNetwork;
		return evt; 
	}
	
	//hash is consistent with equals: best location code and name
	public int hashCode() {
		return 31 * fBestLocationCode + (fName == null ? 0 : fName.hashCode());
	}

	//event is the same if best location code and name are the same
	public boolean equals(Object obj) {
		// null or a non-SeismicEvent obj is not equal; fName must be non-null, or this throws. Event
		// code and network are not compared.
		if (!(obj instanceof SeismicEvent))
			return false;
		SeismicEvent e = (SeismicEvent) obj;
		if (this.fBestLocationCode == e.fBestLocationCode && fName.equals(e.fName))
			return true;
		else
			return false;
	}
	
   public String toString() 
   {
	   String str ="SeismicEvent: fEventCode="+fEventCode+
	   				"  fBestLocationCode="+fBestLocationCode+
	   				"  fName="+fName;
	   return str;
   }
}
