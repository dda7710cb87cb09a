/*
 * Represents one seismic phase arrival at a station. It holds the phase name with its onset and
 * first-motion markers, amplitude and frequency readings, and two times: the raw arrival time and
 * that time shifted by a millisecond offset. Site code, operator and owner live in an attached
 * Seismograph. Text comes in through parse, setPhase and fromPaket, which strip onset and motion
 * prefixes before storing the bare phase, and goes out through the string builders and toPaket.
 * Sorting reads the static sortBy selector, so every caller of sort shares one ordering choice.
 */
package com.garderel.seismology;

import com.garderel.seismology.hypocenter.LocationArrival;
import com.garderel.util.SeisCalendar;
import com.garderel.util.SeisFormat;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class Arrival  implements Serializable, Comparable<Arrival>{
    /**
     * Site code, operator and owner are read and written through this object, so replacing it with
     * setSeismograph changes all three at once.
     */
    protected Seismograph seis = new Seismograph();
    public char component = '_';
    public String phase = "";
    /**
     * Onset and motion may each hold a character meant for the other, so read them through
     * getOnset and getFirstMotion, which check both.
     */
    private char onset = ' ';
    private char motion = ' ';
    public short signalNoise = 0;
    public char dataSource = ' ';
    public short gainRange = 0;
    private boolean active = true;
    /**
     * fTime and fOffsettedTime always differ by fOffsetMillisecs; every setter below recomputes
     * one from the other to keep that gap.
     */
    private SeisCalendar fTime = null;    // the arrival time without the offset applied
    private SeisCalendar fOffsettedTime = null; // the calculated time offset from fTime
    /**
     * A value of zero or less is never returned; the getter and setter both fall back to 0.1.
     */
    private float timeUnc = 0.1f;
    public float amplitude = 0;
    public float trueValue = 0;
    public float ampUnc = 0;
    public char ampunits = ' ';
    public float frequency = 0;
    public float freqUnc = 0;
    public SeisCalendar fTimeOfPick = new SeisCalendar();//time phase was picked, not arrival time.
    public String authorityInitials = "__";
    public String pickerInitials = "__";
    /**
     * The offset is kept in whole milliseconds; setOffset truncates, so 1.2345 s is stored as
     * 1234.
     */
    int fOffsetMillisecs = 0;
    public int network = 0;
    /**
     * This is static, so changing it affects every later call to sort in the program.
     */
    public static int sortBy = Arrival.SORT_BY_TIME;
    public static final int SORT_BY_TIME = 0;
    public static final int SORT_BY_SITENAME = 1;
    public static final int SORT_BY_PHASE = 2;
    public String path = null;

    public float getTimeUnc(){ return (timeUnc > 0.0)?timeUnc:0.1f; }

    public void setTimeUnc(float unc){
        if(unc > 0.0f) timeUnc = unc;
        else timeUnc = 0.1f;
    }

    /**
     * Example: motion '-' gives '-'. If motion holds 'e', onset is checked and used only if it is
     * '+' or '-'; otherwise a blank is returned.
     */
    public char getFirstMotion(){
        char result = ' ';
        if ((motion == '+')||(motion == '-')||(motion == ' '))
            result = motion;
        else if ((onset == '+')||(onset == '-'))
            result = onset;
        return result;
    }

    /**
     * This mirrors getFirstMotion. Onset wins when it is e, i, w or blank; otherwise motion is
     * used only if it holds e, i or w.
     */
    public char getOnset(){
        char result = ' ';
        if ((onset == 'e')||(onset == 'i')||(onset == 'w')||(onset == ' '))
            result = onset;
        else if ((motion == 'e')||(motion == 'i')||(motion == 'w'))
            result = motion;
        return result;
    }
    /**
     * returns the basic phase, with no motion prefixes.
     */
    public String getPhaseName(){
        return phase;
    }
    /**
     * returns the onset+firstmotion+phase eg "ePg"
     */
    public String getOnsetMotionPhase(){
        String result = "";
        char on = getOnset();
        char mo = getFirstMotion();
        if (on != ' ')
            result += on;
        if (mo != ' ')
            result += mo;
        result += phase;
        return result;
    }
    /**
     * A '+' or '-' is routed into motion, so callers may pass either kind of marker. Any other
     * character clears only the onset.
     */
    public void setOnset(char theOnset){
        switch(theOnset){
        case '+':
        case '-': motion = theOnset; break;
        case 'e':
        case 'i':
        case 'w':
            onset = theOnset;break;
        default: onset = ' ';break;
        }
    }
    /**
     * This mirrors setOnset: e, i and w go to the onset field, and an unknown character clears
     * only the motion.
     */
    public void setFirstMotion(char theMotion){
        switch(theMotion){
        case '+':
        case '-': motion = theMotion; break;
        case 'e':
        case 'i':
        case 'w':
            onset = theMotion;break;
        default: motion = ' ';break;
        }
    }


    /**
     * Leading markers are consumed one at a time, so "i-P" sets onset 'i', motion '-' and phase
     * "P". Only lowercase e, i and w count as onset markers.
     */
    public void setPhase(String aPhase) {
        boolean done = false;
        // strip leading motion and onset characters
       while(!done && (aPhase != null) && (aPhase.length() != 0)){
           char c = aPhase.charAt(0);
            switch(c){
            case '+':
            case '-':
                this.setFirstMotion(c);
                aPhase = aPhase.substring(1);
                break;
                case 'e':
                case 'i':
                case 'w':
                    this.setOnset(c);
                    aPhase = aPhase.substring(1);
                    break;
             default: done = true;
            }
        }
        if((aPhase != null) && (aPhase.length() != 0)){
            this.phase = aPhase;
            // A trailing number is taken as amplitude: "MAX 32768.0" stores phase "MAX" and
            // amplitude 32768.0. A non-numeric second piece throws NumberFormatException out of
            // this method.
            String[] pieces = phase.split(" "); // if phase has an amp its 2nd piece.
            if(pieces.length > 0) phase = pieces[0];
            if(pieces.length > 1) amplitude = Float.parseFloat(pieces[1]);
        } else {
            // A null or fully stripped input leaves a single blank as the phase, not an empty
            // string.
            phase = " ";
        }

    }

    /**
     * The phase string is stored as given, with no prefix stripping or amplitude split.
     */
    public void setPhase(char theMotion, char theOnset, String thePhase)
    {
      this.setOnset( theOnset);
      this.setFirstMotion( theMotion);
      this.phase = thePhase;
    }

    public boolean isActive(){ return this.active; }

    public void setActive(boolean b){ this.active = b; }

    /**
     * Blank padding stands in for an amplitude below 0.01 or a frequency below 0.1, and trim then
     * drops any trailing padding.
     */
    public String getShortString(){
        SeisFormat f5s = new SeisFormat("%5s");
        String text = this.getTime().getDateTimeText("-", true, 2) +" "+ f5s.form(getSiteCode()) +" "+ f5s.form(getOnsetMotionPhase())+" ";
        if(this.amplitude < 0.01f){
            text += "       ";
        } else {
            SeisFormat f = new SeisFormat("%7.1f");
            text += f.form(amplitude);
        }
        if(this.frequency < 0.1f){
            text += "       ";
        } else {
            SeisFormat f = new SeisFormat("%.1f");
            text += ("  "+f.form(frequency)+"Hz");

        }
        return text.trim();
    }

    /**
     * Expects a date, a time, seconds, site and phase, separated by spaces, tabs or commas.
     * Example: "2004-01-15 0706 20.79 MACS MAX 32768.0 4Hz" gives site MACS, amplitude 32768 and
     * frequency 4.
     */
    public boolean parse(String text){
        if((text == null) || (text.length() < 25))return false;
        StringTokenizer toker = new StringTokenizer(text," \t,");
        if(toker.countTokens() < 5)return false;
        String dateStr = toker.nextToken()+" "+toker.nextToken()+" "+toker.nextToken();
        SeisCalendar cal = new SeisCalendar();
        if(!cal.parseDateTimeText(dateStr))return false;
        String sitename = toker.nextToken();
        // Site codes must be 3 to 5 characters, so "MUTTLEY" is rejected.
        if((sitename.length() < 3) || (sitename.length() > 5))return false;
        String ph = toker.nextToken();
        float peak = 0f,
                frq = 0f;
        // Only these amplitude phases read the next two tokens. A bad number leaves whatever was
        // parsed before it, and the other value stays 0.
        if ((ph.equals("MAX") == true) || (ph.equals("IVmB_BB") == true)||   (ph.equals("S-Amp") == true)||  (ph.equals("IVMs_BB") == true)){
            if(toker.countTokens() >= 2){
                try {
                    String astr = toker.nextToken(); //ampliude
                    peak = Float.parseFloat(astr);
                    astr = toker.nextToken().toUpperCase(); // frequency
                    if(astr.endsWith("HZ")){
                        astr = astr.substring(0,astr.length() -2);
                    }
                    frq = Float.parseFloat(astr);
                } catch( NumberFormatException exc ){

                }
            }
        }
        // setPhase runs before the recognition check, so a rejected line has still changed phase,
        // onset and motion on this object.
        setPhase(ph);
        // not a phase we recognize
        if(ArrivalNumbers.getNumber(this.getPhaseName()) == 0)return false;
        // setTime treats the parsed value as the offset time and derives fTime by subtracting the
        // current offset.
        this.setTime(cal);
        this.setSiteCode(sitename);
        this.amplitude = peak;
        this.frequency = frq;
        // The "**" initials mark an arrival built from parsed text.
        this.pickerInitials = "**";
        return true;
    }

    public String getSiteCode(){
        return seis.getSiteCode();
    }
    public void setSiteCode(String name){
        seis.setSiteCode(name);
    }
    public String getOperator() {
        return seis.getOperator();
    }

    public void setOperator(String s) {
        seis.setOperator(s);
    }
    public String getOwner() {
        return seis.getOwner();
    }
    public void setOwner(String s) {
        seis.setOwner(s);
    }
    public Seismograph getSeismograph() {
        return seis;
    }
    public void setSeismograph(Seismograph seismograph) {
        this.seis = seismograph;
    }
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(getSiteCode( )).append( " " );
        String activeStr = this.active ?"active ":"deferred ";
        s.append(activeStr);
        s.append(getOnset());
        s.append(phase).append( " " );
        if(fTime != null)
            s.append(fTime.toString());
        s.append(" owner:"); s.append(getOwner());
        s.append(" comp:"); s.append(component);
        s.append(" mot:");  s.append(getFirstMotion());
        s.append(" sigNoise:"); s.append(signalNoise);
        s.append(" dataSource:"); s.append(dataSource);
        s.append(" gain:"); s.append(gainRange);
        if(fOffsettedTime != null)
            s.append(" OffTime:").append(fOffsettedTime.toString());
        s.append(" timeUnc:"); s.append(getTimeUnc());
        s.append(" amp:"); s.append(amplitude);
        s.append(" ampUnc:"); s.append(ampUnc);
        s.append(" unit:"); s.append(ampunits);
        s.append(" freq:"); s.append(frequency);
        s.append(" freqUnc:"); s.append(freqUnc);
        s.append(" Pick:"); s.append(fTimeOfPick);
        s.append(" auth:"); s.append(authorityInitials);
        s.append(" picker:"); s.append(pickerInitials);

        return s.toString();
    }

    public String toShortString() {
        StringBuilder s = new StringBuilder();
        s.append(getSiteCode( )).append( " " );
        String activeStr = this.active ?"active ":"deferred ";
        s.append(activeStr);
        s.append(this.getOnset());
        s.append(phase).append( " " );
        if(fTime != null)
            s.append(fTime.toString());
        s.append(" gain:"); s.append(gainRange);
        s.append(" amp:"); s.append(amplitude);
        s.append(" unit:"); s.append(ampunits);
        s.append(" freq:"); s.append(frequency).append(" ");
        

        return s.toString();
    }

    public String toVeryShortString() {
        StringBuilder s = new StringBuilder();
        s.append(getSiteCode( )).append( " " );
        String activeStr = this.active ?"active ":"deferred ";
        s.append(activeStr);
        s.append(this.getOnset());
        s.append(phase).append( " " );
        if(fTime != null)
            s.append(fTime.toString()).append(" ");
        
        return s.toString();
    }

 /**
  * Selection sort by offset time: each pass moves the latest of the first i arrivals to index i-1,
  * shrinking i until the list is ascending.
  */
 public static void sortByTime(LinkedList<LocationArrival> arrs){
        int s = arrs.size();
        if( arrs.size() <= 1 )return;
        for(int i  = s; i  > 1; i--){
            int bigNum =  biggest(arrs, i );
            LocationArrival big = arrs.get(bigNum);
            LocationArrival dummy = arrs.get( i-1);
            arrs.set( i-1,  big);
            arrs.set(bigNum,dummy);
        }
    }

    /**
     * Any sortBy value other than time or site name falls through to phase-name order.
     */
    public static void sort(LinkedList<Arrival> arrs){
        switch(Arrival.sortBy){
        case Arrival.SORT_BY_TIME: Collections.sort(arrs, new DateOrder());break;
        case Arrival.SORT_BY_SITENAME: Collections.sort(arrs, new SiteNameOrder());break;
        default: Collections.sort(arrs, new PhaseOrder());break;
        }
    }
    /**
     * Returns the index of the latest arrival among the first num entries. Because the test is
     * strictly after, the earliest index wins a tie.
     */
    static int biggest(LinkedList arrs, int num){
        int big = 0;
        for(int i =1; i <  num;i   ++ ){
            Arrival bigArr = (Arrival)arrs.get( big) ;
            Arrival arr =  (Arrival)arrs.get( i);
            if (arr.getTime().after(bigArr.getTime()))
                big = i;
        }
        return big;
    }

    public boolean isWave(){
        return this.phase.startsWith("WAVE");
    }

    @Override
    public int compareTo(Arrival o){
        if((this == null)&&(o == null)) return 0;
        if(this == null)return 1;
        if(o == null) return -1;
        // Ordering uses offset times through SeisCalendar.deltaMillisecs, with the result cast to
        // int.
        return (int)o.getTime().deltaMillisecs(this.getTime());
    }

        public static class DateOrder implements Comparator<Arrival> {
        private static final int ITEM1_GREATER_THAN_ITEM2 = 1;
        private static final int ITEM1_EQUAL_TO_ITEM2    = 0;
        private static final int ITEM1_LESS_THAN_ITEM2 = -(ITEM1_GREATER_THAN_ITEM2);

        @Override
        public int compare(Arrival arr1, Arrival arr2)
        {
            // Equality is checked first, so two equal times return 0 rather than falling into the
            // greater branch.
            if(arr1.getTime().equals(arr2.getTime()))return ITEM1_EQUAL_TO_ITEM2;
            if(arr1.getTime().before(arr2.getTime())) return ITEM1_LESS_THAN_ITEM2;
            return ITEM1_GREATER_THAN_ITEM2;
        }
    }

     public static class SiteNameOrder implements Comparator<Arrival>{
        @Override
        public int compare(Arrival arr1, Arrival arr2)
        {
            return arr1.getSiteCode().compareTo(arr2.getSiteCode());
        }
    }

     public static class PhaseOrder implements Comparator<Arrival>{
         @Override
         public int compare(Arrival arr1, Arrival arr2)
        {
            return arr1.getPhaseName().compareTo(arr2.getPhaseName());
        }
     }

    /**
     * Both calendars are created on demand, with the offset one derived from fTime. The stored
     * calendar itself is returned, not a copy.
     */
    public SeisCalendar getTime(){
        if(fTime == null){
            System.out.println("Arrival.fTime==null! setting to new SeisCalendar()");
            fTime = new SeisCalendar();
        }
        if(fOffsettedTime == null){
            fOffsettedTime = new SeisCalendar(fTime);
            fOffsettedTime.addMilliseconds(fOffsetMillisecs);
        }
        return fOffsettedTime;
    }
    /**
     * Gets the original arrival time no offset has been made.
     */
    public SeisCalendar getTimeNoOffset(){
        if(fTime == null){
            System.out.println("Arrival.fTime==null 2! setting to new SeisCalendar()");
            fTime = new SeisCalendar();
        }

        return fTime;
    }

    public Float getFrequency(){
        return this.frequency;
    }
    /**
     * Sets the arrival time without offset; the offset time is derived from it.
     */
    public void setTimeNoOffset(SeisCalendar cal){
        if(cal != null){
            fTime = new SeisCalendar(cal);
            fOffsettedTime = new SeisCalendar(cal);
            fOffsettedTime.addMilliseconds(fOffsetMillisecs);
            
        }
        else{
            fTime = null;
            fOffsettedTime = null;
        }
    }

    /**
     * cal is the offset time here. With a 500 ms offset, setTime at 10:00:00.500 stores fTime as
     * 10:00:00.000.
     */
    public void setTime(SeisCalendar cal){
        if(cal != null){
            fOffsettedTime = new SeisCalendar(cal);
            fTime = new SeisCalendar(cal);
            fTime.addMilliseconds(-fOffsetMillisecs);
        }
        else{
            fTime = null;
            fOffsettedTime = null;
        }
    }
    /**
     * f is in seconds. The raw time stays fixed, and only the offset time is rebuilt from it.
     */
    public void setOffset(double f){
        int msecs = (int)(f*1000);
        if(fTime == null){
            System.out.println("Arrival.fTime==null 3! setting to new SeisCalendar()");
            fTime = new SeisCalendar();
        }
        fOffsetMillisecs = msecs;
        if (fTime != null) {
            fOffsettedTime = new SeisCalendar(fTime);
            fOffsettedTime.addMilliseconds(msecs);
        }
        else
            fOffsettedTime = null;
    }
    public double getOffset(){
        return (double)fOffsetMillisecs /1000d ;
    }

    /* true for any P or S phase */
    public boolean isPS(){
        return (isP() || isS());
    }
    public boolean isP(){
        if(phase.equalsIgnoreCase("P-Amp"))return false;
        return (phase.startsWith("P"));
    }
    public boolean isBroadcast(){
        return (phase.startsWith("BROAD"));
    }
    public boolean isX(){
        return (phase.equalsIgnoreCase("X"));
    }
    public boolean isAml(){
        return (phase.equalsIgnoreCase("AML"));
    }
    public boolean isS(){
        if(phase.equalsIgnoreCase("S-Amp"))return false;
        return (phase.startsWith("S"));
    }
    public boolean isSMinusP(){
        return (phase.startsWith("S-P"));
    }

     /**
      * Runs parse over sample lines and prints the short form or *BAD*, showing which inputs are
      * accepted.
      */
     public static void main(String[] args) {
        String[] s = new String[10];
        s[0] = "2004-01-15 0705 19.1 MACS      P -12.56      402      44.93 -0.27958";
        s[1] = "time=2004-01-15 0704 34.2";
        s[2] = "2004-01-15 0706 20.79 MACS   MAX 32768.0    4Hz   ML 6.1";
        s[3] = "2004-01-13 0515 04.7 WRNM      P  -0.00       53       9.65 -0.00000";
        s[4] = "2004-01-13 0515 04.7 WRNM      i-P  -0.00       53       9.65 -0.00000";
       s[5] = "2004-01-15 0705 19.1 MACS      eP -12.56      402      44.93 -0.27958";
       s[6] = "2004-01-15 0705 19.1 MACS      Q -12.56      402      44.93 -0.27958";
       s[7] = "2004-01-15 0705 19.1 MACS      +eP -12.56      402      44.93 -0.27958";
       s[7] = "2004-01-15 0705 19.1 MACS      -P -12.56      402      44.93 -0.27958";
       s[8] = "2004-0r1-15 0705 19.1 MACS      -P -12.56      402      44.93 -0.27958";
       s[9] = "2004-01-15 0705 19.1 MUTTLEY      -P -12.56      402      44.93 -0.27958";
        for(String item : s){
            System.out.println(">"+item );
            Arrival arr = new Arrival();
            if(arr.parse(item))
                System.out.println("Good:"+arr.getShortString());
            else
                System.out.println("*BAD*");
        }

    }
     /**
      * Move time in millisecs
      */
     public void moveTime(long millisec) {
         if(fTime == null){
            System.out.println("Arrival.fTime==null 4! setting to new SeisCalendar()");
            fTime = new SeisCalendar();
        }
         if(fOffsettedTime == null){
             fOffsettedTime = new SeisCalendar(fTime);
             fOffsettedTime.addMilliseconds(fOffsetMillisecs);
         }
         fTime.addMilliseconds(millisec);
         fOffsettedTime.addMilliseconds(millisec);
     }
     /**
      * Calc period as 1/frequency
      * @return the period or 0 if frequency is 0
      */
     public float getPeriod(){
         if(this.frequency != 0){
             return 1f/frequency;
         }
         return 0f;
     }

     /**
 * Encodes an arrival as a string.
 * String has syntax: arrival:timemillis:sitename:phase
 * @param arrival the arrival to serialise
 * @return the encoded string.
 */
     public static String toPaket(Arrival arrival){

         // The time sent is the offset time, and only the bare phase name goes out, so onset and
         // motion markers are not carried.
         return "arrival:"+arrival.getTime().getTimeInMillis() +":"+arrival.getSiteCode()+":"+arrival.getPhaseName();
     }

    /**
     * The first 8 characters are the "arrival:" prefix. Exactly three colon-separated fields are
     * needed, so a site or phase containing ':' yields null; a bad time prints a message and also
     * yields null.
     */
    public static Arrival fromPaket(String paket) {
        Arrival result = null;
        if(paket.startsWith("arrival:")){
            String ss = paket.substring(8);
            String[] strs = ss.split(":");
            if(strs.length == 3){
                try {
                    long time = Long.parseLong(strs[0]);
                    String site = strs[1];
                    String phas = strs[2];
                    result = new Arrival();
                    // The packet time is treated as offset time, and since a new Arrival has a
                    // zero offset both times end up equal.
                    result.setTime(new SeisCalendar(time));
                    result.setPhase(phas);
                    result.setSiteCode(site);
                } catch (NumberFormatException e) {
                    System.out.println("Cant parse time: "+ss+ " "+e.getMessage());
                }

            }
        }
        return result;
    }
     /**
      * The name is stored directly, with no prefix stripping. A null becomes an empty phase, and
      * IVmB or IVMs in any case gain the _BB suffix.
      */
     public void setDbPhaseName(String phase){
         // maps IVmB and IVMs to their _BB phase names
         if(phase == null){
             phase = "";
         } else if(phase.equalsIgnoreCase("IVmB")){
             phase = "IVmB_BB";
         } else if(phase.equalsIgnoreCase("IVMs")){
             phase = "IVMs_BB";
         }
         this.phase = phase;
     }
     public String getDBPhase(){
         // Names longer than five characters keep only their first four, so "IVmB_BB" returns
         // "IVmB" while "S-Amp" stays whole.
         if((phase != null) && (phase.length() > 5)){
             return phase.substring(0,4);
         }
         return this.phase;
     }


    @Override
      public Object clone()  {

        Arrival arr = new Arrival();

         arr.setSeismograph((Seismograph)seis.clone());
          arr.component = component;
        arr.phase = phase;
        // Onset and motion pass through their getters, so the copy receives normalized values.
        arr.setOnset(getOnset());
        arr.setFirstMotion(getFirstMotion());
        arr.signalNoise = signalNoise;
        arr.dataSource = dataSource;
         arr.gainRange = gainRange;
        arr.setActive(isActive());
        arr.setTimeUnc(getTimeUnc());
        arr.amplitude = amplitude;
        arr.ampUnc = ampUnc;
        arr.ampunits = ampunits;
        arr.frequency = frequency ;
        arr.freqUnc = freqUnc;
        arr.fTimeOfPick.set( fTimeOfPick);
        arr.authorityInitials = authorityInitials;
        arr.pickerInitials = pickerInitials;
        // The raw time is set first while the copy still has a zero offset; setOffset then
        // rebuilds the offset time from it. Swapping these two calls would make the raw time
        // absorb the offset.
        arr.setTimeNoOffset(this.getTimeNoOffset());
        arr.setOffset(getOffset());

        arr.path = path;
        return arr;
    }
 }
