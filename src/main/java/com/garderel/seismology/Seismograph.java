package com.garderel.seismology;

import com.garderel.geo.GeoPosition;
import com.garderel.util.SeisCalendar;

import java.util.Comparator;
import java.util.LinkedList;

/**
 * The class used to hold data on seismograph sites
 * 
 */
public class Seismograph implements Cloneable, Comparable<Seismograph>
{
    private String code; // site code
    private String owner; // the owner of the seismograph
    private String location; // a short description of location

    private String operator; // the operator of the seismograph
    private final GeoPosition position;
    private float _elevation;
    private final SeisCalendar openDate;
    private final SeisCalendar closeDate;
    private LinkedList<Magnitude> magnitudeList = null;
    private float factor1; // factor used to calc acceleration from
    // counts^(1/x)=cm/s/s
    private float factor2; // factor used to calc acceleration from
    // Amp*x=Acc m/s/s

    protected static String fDefaultOperator = null;
    private boolean automatic = false;

    private boolean inNetwork = false;
    private boolean isOpen = true;
    private boolean isSeedlink = false;

    /**
     * A null or year-0 open or close date falls back to the defaults in setOpenDate and
     * setCloseDate. A null comment is stored as "".
     */
    public Seismograph(final String operator, final String owner, final String site, final float latitude,
            final float longitude, final float elevation, final float fact1, final float fact2,
            final SeisCalendar openDate, final SeisCalendar closeDate, final String comment)
    {
        // this() must run first. It creates the final position and date objects and the magnitude
        // list that the setters below and setGeo write into.
        this();
        // The operator is set before the site code on purpose. A dotted site such as "AB.XYZ" then
        // replaces this operator with "AB".
        setOperator(operator);
        setOwner(owner);
        setSiteCode(site);
        _elevation = elevation;
        factor1 = fact1;
        factor2 = fact2;
        setOpenDate(openDate);
        setCloseDate(closeDate);
        setComment(comment);
        position.setGeo(latitude, longitude);

    }

    /**
     * Initialise a seismograph with given paramters, all others will be given default values.
     * 
     * @param pos
     *            The position of the seismograph.
     * @param elevationInKilometers
     *            The elevation.
     * @param sitecode
     *            An identifier for the seismograph.
     */
    public Seismograph(final GeoPosition pos, final double elevationInKilometers, final String sitecode)
    {
        this();
        setSiteCode(sitecode);
        // Latitude and longitude are copied out of pos rather than keeping pos itself. The
        // elevation is narrowed to float.
        _elevation = (float) elevationInKilometers;
        position.setGeo(pos.getLatitude(), pos.getLongitude());
    }

    public Seismograph()
    {
        position = new GeoPosition();
        operator = "";
        owner = "";
        code = "";
        _elevation = 0;
        factor1 = 1.0f;
        factor2 = 1.0f;
        openDate = new SeisCalendar();
        closeDate = new SeisCalendar("2999-12-31");
        location = new String();
        // The factors default to 1.0, the magnitude list starts empty rather than null, and the
        // close date starts at the "never closed" value.
        magnitudeList = new LinkedList<Magnitude>();
    }

    /**
     * Sets the close dat of the seismograph If not set then store 31 dec 2999
     * 
     * @param cal
     *            the closing date o the seismograph
     */
    public final void setCloseDate(final SeisCalendar cal)
    {
        // 2999-12-31 stands for "not closed", so isOpen treats the site as still running. The date
        // is written into the existing calendar, so a reference taken earlier from getEndCal()
        // sees the change.
        if (cal == null || cal.getYear() == 0)
            closeDate.set("2999-12-31");
        else
            closeDate.set(cal);
    }

    /**
     * Sets the opening date of the seismograph If not set then store 1 Jan 1900
     * 
     * @param cal
     *            the opening date of the seismograph
     */
    public final void setOpenDate(final SeisCalendar cal)
    {
        // A null or year-0 open date is stored as 1900-01-01. As with the close date, the existing
        // calendar object is updated in place.
        if (cal == null || cal.getYear() == 0)
            openDate.set("1900-01-01");
        else
            openDate.set(cal);

    }

    /**
     * The elevation of the seismograph above sea-level in kilometres
     * 
     * @return elevation of the seismograph
     */
    public float getElevation()
    {
        return _elevation;
    }

    /**
     * @param heightInKm
     *            height above sea level in kilometres
     */
    public void setElevation(final float heightInKm)
    {
        _elevation = heightInKm;
    }

    /**
     * Returns the location of the seismograph
     * 
     * @return the location of the seismograph
     */
    public GeoPosition getPosition()
    {
        // This returns the live object, so moving it moves this seismograph.
        return position;
    }

    public double getLongitude()
    {
        return position.getLongitude();
    }

    public double getLatitude()
    {
        return position.getLatitude();
    }

    /**
     * @return the site code of the seismograph
     */
    public String getCode()
    {
        return code;
    }

    /**
     * @return the magnitude list of the seismograph
     */
    public LinkedList<Magnitude> getMagnitudeList()
    {
        // This returns the live list, so changes made by the caller alter this seismograph's
        // magnitudes.
        return magnitudeList;
    }

    /**
     * @return factor1 used to calc acceleration from counts^(1/x)=cm/s/s
     */
    public float getFactor1()
    {
        return factor1;
    }

    /**
     * @param factor
     *            used to calc acceleration from counts^(1/x)=cm/s/s
     */
    public void setFactor1(final float factor)
    {
        factor1 = factor;
    }

    /**
     * @return factor used to calc acceleration from Amp*x=Acc m/s/s
     */
    public float getFactor2()
    {
        return factor2;
    }

    /**
     * Factor used to calc acceleration from Amp*x=Acc m/s/s
     * 
     * @param factor
     */
    public void setFactor2(final float factor)
    {
        factor2 = factor;
    }

    /**
     * @return the location description of the seismograph
     */
    public String getComment()
    {
        return location;
    }

    /**
     * Set the location description of the seismograph
     * 
     * @param comment
     */
    public final void setComment(final String comment)
    {
        if (comment == null)
        {
            location = "";
        }
        else
        {
            // A null comment becomes "". Apostrophes become back quotes, and '?' becomes '_', as
            // it does in the code, operator and owner.
            location = comment.replace('\'', '`'); // replace apostrophe with back quote
            location = location.replace('?', '_');
        }
    }

    public String getStartDate()
    {
        if (openDate == null)
            return null;
        return openDate.getDateTimeText("/", ":", true, 2);

    }

    public String getStartDay()
    {
        if (openDate == null)
            return null;
        return openDate.getDateText("/");

    }

    public SeisCalendar getStartCal()
    {
        return openDate;
    }

    public SeisCalendar getEndCal()
    {
        return closeDate;
    }

    public String getEndDate()
    {
        if (closeDate == null)
            return null;
        return closeDate.getDateTimeText("/", ":", true, 2);

    }

    /**
     * Returns the closing date of the seismograph in yyyy/MM/dd format
     * 
     * @return the closing date
     */
    public String getEndDay()
    {
        if (closeDate == null)
            return null;
        return closeDate.getDateText("/");

    }

    /**
     * Returns true if the seismograph was active recording on the input date
     * 
     * @param date
     * @return if seismograph was active
     */
    public boolean isOpen(final SeisCalendar date)
    {
        // The date must not be null. It is open only when it is after the open date and before the
        // close date. With the default dates, any date after 1900-01-01 and before 2999-12-31
        // counts as open.
        if (date.after(openDate))
        {
            if (closeDate == null)
                return true;
            // if date before close date
            if (date.before(closeDate))
                return true;
            // if no opening date
            if (openDate == null)
            {
                if (closeDate == null)
                    return true;
                if (date.before(closeDate))
                    return true;
            }

        }
        return false;

    }

    public String getSiteCode()
    {
        return code;
    }

    /**
     * Stores the site code; a prefix before the first '.' is stored as the operator.
     * 
     * @param name
     */
    public final void setSiteCode(String name)
    {
        // Only the first '.' splits the name. "AB.XYZ" gives operator "AB" and code "XYZ", and
        // "A.B.C" gives code "B.C". A leading dot, as in ".XYZ", is not a split, so the whole
        // string is kept as the code.
        if (name == null)
            name = "";
        int pos = name.indexOf('.');
        if (pos > 0)
        {
            setOperator(name.substring(0, pos));
            code = name.substring(pos + 1);
        }
        else
            code = name;
        code = code.replace('?', '_');
    }

    public String getOperator()
    {
        return operator;
    }

    /**
     * Sets the operator of the seismograph
     */
    public final void setOperator(final String op)
    {
        // A null operator becomes "". Together with the constructor default, this keeps operator
        // non-null for the comparisons below.
        if (op != null)
        {
            operator = op.replace('?', '_');
        }
        else
            operator = "";
    }

    public String getOwner()
    {
        return owner;
    }

    /**
     * Sets the owner of the seismograph
     */
    public final void setOwner(final String op)
    {
        if (op != null)
        {
            String fOr = op;
            fOr = fOr.replace('?', '_');
            owner = fOr;
        }
        else
            owner = "";
        // Special case seedlink.
        setIsSeedlink(owner.equals("SEED"));
    }

    public boolean getIsSeedlink()
    {
        return isSeedlink;
    }

    /**
     * @param isSeed
     *            the isSeedlink to set
     */
    public void setIsSeedlink(final boolean isSeed)
    {
        isSeedlink = isSeed;
    }

    public static String getDefaultOperator()
    {
        return fDefaultOperator;
    }

    /**
     * The default operator is static and shared by every instance. Null is allowed, and toString
     * then leaves it out.
     */
    public static void setDefaultOperator(String op)
    {
        if (op != null)
            op = op.replace('?', '_');
        fDefaultOperator = op;
    }

    public Magnitude getMagnitude(final String type)
    {
        // Null entries are skipped, and the first entry whose type matches ignoring case is
        // returned.
        for (final Magnitude mag : magnitudeList)
            if (mag != null && mag.getType().equalsIgnoreCase(type))
                return mag;
        return null;
    }

    /**
     * Add new magnitude (existing version of input magnitude type will be deleted)
     * 
     * @param newMagnitude
     *            the magnitude to be added
     */
    public void setMagnitude(final Magnitude newMagnitude)
    {
        // This keeps at most one magnitude per type, matched ignoring case. The replacement goes
        // to the end of the list, and a null argument is ignored.
        if (newMagnitude != null)
        {
            final Magnitude magnitude = getMagnitude(newMagnitude.getType());
            if (magnitude != null)
                magnitudeList.remove(magnitude);
            magnitudeList.add(newMagnitude);
        }
    }

    @Override
    public Object clone()
    {

        Seismograph s = null;
        try
        {
            // The clone is rebuilt through the full constructor, so it gets its own position and
            // date objects. The magnitudes and the automatic and in-network flags are not carried
            // over, and the seedlink flag is recomputed from the owner. Latitude and longitude are
            // narrowed to float.
            s = new Seismograph(operator, owner, code, (float) position.getLatitude(),
                    (float) position.getLongitude(), _elevation, factor1, factor2, openDate, closeDate, location);
            s.code = code;
            s.operator = operator;
        }
        catch (final NullPointerException e)
        {
        }
        return s;
    }

    @Override
    public String toString()
    {
        String s = code + " " + owner + " " + position + " " + _elevation + " " + factor1 + " " + factor2 + " "
                + openDate + " " + closeDate + " " + location;
        if (fDefaultOperator != null)
            s = s + " " + fDefaultOperator;
        return s;
    }

    public void setToAuto()
    {
        automatic = true;
    }

    public void setToManual()
    {
        automatic = false;
    }

    public boolean isAutoSite()
    {
        return automatic;
    }

    /**
     * Order according to operator, site code
     */
    @Override
    public int compareTo(final Seismograph t)
    {
        // Compare operator.
        if (getOperator() != null && t.getOperator() != null && !getOperator().equalsIgnoreCase(t.getOperator()))
            return getOperator().compareTo(t.getOperator());
        // Compare site code
        return getSiteCode().compareTo(t.getSiteCode());
    }

    /**
     * This orders by site code first and then by operator, which is the reverse of compareTo. Both
     * fields are compared case-sensitively, and the result is only -1, 0 or 1.
     */
    public static class SeismographComp implements Comparator<Seismograph>
    {

        // precondition:list must not have null entries
        @Override
        public int compare(final Seismograph s1, final Seismograph s2)
        {
            final int ITEM1_GREATER_THAN_ITEM2 = 1;
            final int ITEM1_EQUAL_TO_ITEM2 = 0;
            final int ITEM1_LESS_THAN_ITEM2 = -1;
            if (s1.code.compareTo(s2.code) < 0)
                return ITEM1_LESS_THAN_ITEM2;
            if (s1.code.compareTo(s2.code) > 0)
                return ITEM1_GREATER_THAN_ITEM2;
            // If either operator is null, the two are treated as equal once their codes match.
            if (s1.operator != null && s2.operator != null)
            {
                if (s1.operator.compareTo(s2.operator) < 0)
                    return ITEM1_LESS_THAN_ITEM2;
                if (s1.operator.compareTo(s2.operator) > 0)
                    return ITEM1_GREATER_THAN_ITEM2;
            }

            return ITEM1_EQUAL_TO_ITEM2;
        }
    }

    public static class SeismographDistanceComp implements Comparator<Seismograph>
    {

        GeoPosition position = null;

        public SeismographDistanceComp(final GeoPosition pos)
        {
            position = pos;
        }

        // precondition:list must not have null entries
        @Override
        public int compare(final Seismograph s1, final Seismograph s2)
        {
            // With no reference position every pair compares equal, so a stable sort such as
            // Collections.sort keeps the input order.
            if (position == null)
                return 0;
            // Sorting ascending puts the seismograph nearest the reference position first.
            final double d1 = position.getDistance(s1.getPosition());
            final double d2 = position.getDistance(s2.getPosition());
            if (d1 == d2)
                return 0;
            if (d1 > d2)
                return 1;
            return -1;
        }
    }

    public String getLocation()
    {
        return location;
    }

    public void setIsInNetwork(final boolean inNetwork)
    {
        this.inNetwork = inNetwork;
    }

    public boolean isInNetwork()
    {
        return inNetwork;
    }

}
