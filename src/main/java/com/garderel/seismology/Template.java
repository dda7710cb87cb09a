/*
 * Holds the fixed settings of one output template: its id, authority short name, name, minimum
 * MMI, recipient, email and fax lists, subject lines and content flags. Only the type string can
 * change after construction. It is matched exactly against the main and default type constants.
 * Output file names join a caller's identifier with the authority short name and id. The shorter
 * constructor leaves the authority name empty and the type as "".
 */
package com.garderel.seismology;

/**
 * This is a given PDF type, each of these are made of many parts
 */
public class Template
{
    private final int id;
    private final String authShortName;
    private final String templateName;
    private final int minMmi;
    private final String recipient;
    private final String emails;
    private final String faxNums;
    private final String subject; // default start of the subject line
    private final String templateSubject; // replace default start to subject
    private final boolean isTasks;
    private final boolean isInspections;
    private final boolean isSpecific;
    private final boolean isGeneral;
    private final boolean isKml;
    private final boolean isPeakAcc;

    /**
     * Starts as "" so that isMain and isDefault can compare it even when a constructor is given a
     * null type or sets no type at all.
     */
    private String type ="";
    /**
     * Protected so Task in the same package can use these values. Task counts a template type of
     * either value, as well as "fax" or "courtesy", as producing a PDF.
     */
    protected static final String MAIN_TYPE ="main";
    protected static final String DEFAULT_TYPE = "pdf";
    
    public Template(int id, String authShortName, String templateName, int minMmi, String recipient, String emails,
            String faxNums, String subject, String templateSubject, String type, boolean tasks, boolean inspections, boolean general,
            boolean specific, boolean isPeakAcc, boolean kml)
    {
        this.id = id;
        this.authShortName = authShortName;
        this.templateName = templateName;
        this.minMmi = minMmi;
        this.recipient = recipient;
        this.emails = emails;
        this.faxNums = faxNums;
        this.subject = subject;
        this.templateSubject = templateSubject;
        // A null type keeps the "" default instead of overwriting it.
        if (type != null)
            this.type = type;

        this.isTasks = tasks;
        this.isInspections = inspections;
        this.isGeneral =general;
        this.isSpecific = specific;
        this.isPeakAcc = isPeakAcc;
        this.isKml = kml;
    }

    public Template(int id, String templateName, int minMmi, String recipient, String emails,
            String faxNums, String subject, String templateSubject, boolean tasks, boolean inspections, boolean general,
            boolean specific, boolean isPeakAcc, boolean kml)
    {
        // With an empty authority name, getFileName produces identifier plus id, for example
        // "EQ12" and 7 give "EQ127.pdf".
        this.authShortName ="";
        this.id = id;
        this.templateName = templateName;
        this.minMmi = minMmi;
        this.recipient = recipient;
        this.emails = emails;
        this.faxNums = faxNums;
        this.subject = subject;
        this.templateSubject = templateSubject;

        this.isTasks = tasks;
        this.isInspections = inspections;
        this.isGeneral =general;
        this.isSpecific = specific;
        this.isPeakAcc =isPeakAcc;
        this.isKml = kml;
    }

    public String getFileName(final String identifier)
    {
        // For identifier "EQ12", authority "ABC" and id 7 this gives "EQ12ABC7.pdf".
        // Task.getFileName builds the same name from its own authority name and templateId.
        return identifier+authShortName+Integer.toString(id)+".pdf";
    }

    public String getKmlFileName(final String identifier)
    {
        // Depends only on the identifier, so every template gives the same KML name for one
        // identifier.
        return identifier+".kml";
    }

    public int getId()
    {
        return id;
    }

    public String getAuthShortName()
    {
        return authShortName;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    public int getMinMmi()
    {
        return minMmi;
    }

    public String getEmails()
    {
        return emails;
    }

    public String getFaxNums()
    {
        return faxNums;
    }

    public String getSubject()
    {
        return subject;
    }
    
    public String getRecipient()
    {
        return recipient;
    }
    
    public boolean isMain()
    {
        // The match is exact and case-sensitive, so "Main" is not treated as the main type.
        return  type.equals(MAIN_TYPE);
    }

    public boolean isDefault()
    {
        return type.equals(DEFAULT_TYPE);
    }

    /**
     * @param type the type to set
     */
    public void setType(String type)
    {
        // Replaces the type after construction, and isMain and isDefault read the new value on
        // their next call.
        this.type = type;
    }

    public boolean isTasks()
    {
        return isTasks;
    }

    public boolean isInspections()
    {
        return isInspections;
    }

    public boolean isGeneralOutcomes()
    {
        return  isGeneral;
    }

    public boolean isSpecificOutcomes()
    {
        return isSpecific;
    }

    /**
     * @return the isPeakAcc
     */
    public boolean isPeakAcceleration()
    {
        return isPeakAcc;
    }

    /**
     * @return the isKml
     */
    public boolean isKml()
    {
        return isKml;
    }

    /**
     * @return the templateSubject
     */
    public String getTemplateSubject()
    {
        return templateSubject;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return type;
    }
   
}
