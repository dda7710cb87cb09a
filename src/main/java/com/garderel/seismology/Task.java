package com.garderel.seismology;

import com.garderel.geo.GeoPosition;

import java.util.Objects;

public class Task implements Comparable<Task>
{
    private final int id;                       // identifier
    private int[] dependsOn;                    // list of id of other tasks that this is dependent on
    private String dependsOnStr;                // String representation of above
    private final int groupId;                          // asset group id
    private final String authShortName;                 // short name of emergency management agency responsible
    private final String thresholdType;                 // type of threshold "I" for intensity, "M" for magnitude
    private final float threshold;                      // the lowest threshold event for this task (e.g., this could be an MMI 4)
    private final float maxThreshold;                   // the highest threshold for this task
    private final float priority;                       // priority of this event
    private final String templateType;                  // the type of format to produce the output
    private final int templateId;                       // the identifier of the template
    private boolean show =true;                         // When looping over all templates need to know which ones should be shown
    private String message;                             // The default message (could be overridden by setMessage() )
    private String smsMessage;                          // message if this is a SMS to be sent;
    private String[] messages;                            // The default message broken into lines
    private boolean aboveThreshold =false;              // true if the event is above the threshold for this task
    private Group group =null;
    private String authorityName;
    private String title;
    private boolean hasPdf;
    private String emails;

    protected static final String INTENTSITY_TYPE ="I";
    protected static final String MAGNITUDE_TYPE ="M";
    protected static final String NO_TYPE ="N";

    /**
     *
     * @param id Identifier of task
     * @param dependsOn Dependency of task
     * @param groupId Identifier for the group of sites associated with this task
     * @param authShortName short name of emergency management agency responsible
     * @param thresholdType type of threshold "I" for intensity, "M" for magnitude
     * @param threshold the lowest threshold event for this task (e.g., this could be an MMI 4)
     * @param maxThreshold the highest threshold for this task
     * @param priority priority of this event
     * @param show Is this a template we are showing to end user (e.g., hidden templates)
     * @param message The default message for this template type
     * @param smsMsg The message if this is a SMS to be sent
     * @param template the type of format to produce the output
     * @param templateId he identifier of the template
     * @param title The title of the task
     */
    public Task(int id, String dependsOn, int groupId, String authShortName, String thresholdType,
            float threshold, float maxThreshold, float priority, boolean show, String message, String smsMsg,String template, int templateId,String title)
    {
        this.id = id;
        this.dependsOnStr =dependsOn;
        this.dependsOn =createListFromString(dependsOn);
        this.groupId = groupId;
        this.authShortName = authShortName;
        this.thresholdType = thresholdType;
        this.maxThreshold = maxThreshold;
        this.threshold = threshold;
        this.priority = priority;
        this.show = show;
        this.message = message;
        this.templateType = template;
        this.templateId = templateId;
        this.title = title;
        // The message must not be null, because makeMessages splits it.
        messages = makeMessages(message);
        if (smsMsg ==null)
            this.smsMessage ="";
        else
            this.smsMessage =smsMsg;

        // PDFs are produced only for the template types "pdf", "main", "fax" and "courtesy",
        // matched case-sensitively. Changing Template.MAIN_TYPE or Template.DEFAULT_TYPE changes
        // which tasks get PDFs.
        if (template != null)
            hasPdf = (template.equals(Template.DEFAULT_TYPE) || template.equals(Template.MAIN_TYPE)  || template.equals("fax") || template.equals("courtesy") ) ;
        else
            hasPdf= false;
    }

    /**
     * This constructor has no template, so templateId is 0 and type is "", with no PDF. Unlike the
     * constructor above, it leaves smsMessage null.
     */
    public Task(int id, String dependsOn, int groupId, String authShortName, String thresholdType,
        float threshold, float maxThreshold, float priority, boolean show, String message, String title)
    {
        this.id = id;
        this.dependsOnStr =dependsOn;
        this.dependsOn=createListFromString(dependsOn);
        this.groupId = groupId;
        this.authShortName = authShortName;
        this.thresholdType = thresholdType;
        this.maxThreshold = maxThreshold;
        this.threshold = threshold;
        this.priority = priority;
        this.show = show;
        this.message = message;
        this.title = title;
        messages = makeMessages(message);
        hasPdf = false;
        this.templateId =0;
        this.templateType ="";
    }

    /**
     * "1,2,3" gives {1,2,3}, and null or "" gives an empty array. Spaces, as in "1, 2", or a
     * leading comma make parseInt throw NumberFormatException out of the constructor. A trailing
     * comma is dropped by split.
     */
    private int[] createListFromString(String dependsStr)
    {
        int[] intArray;
        if (dependsStr ==null || dependsStr.isEmpty())
            intArray = new int[0];
        else
        {
            String[] tokens = dependsStr.split(",");
            intArray = new int[tokens.length];
            for (int i = 0; i < tokens.length; i++)
            {
                String token = tokens[i];
                int num = Integer.parseInt(token);
                intArray[i] = num;
            }
        }
        return intArray;
    }

    public String getFileName(final String identifier)
    {
        // For example, identifier "EQ1", authority "ABC" and templateId 7 give "EQ1ABC7.pdf". This
        // matches Template.getFileName when the template's id equals templateId.
        return identifier+authShortName+Integer.toString(templateId)+".pdf";
    }

    /**
     * setGroup must have been called first. Every asset is checked, with no early exit, so each
     * one gets its own flag set. Flags are only ever set to true here.
     */
    public void setAssetsAboveThreshold(final double mag, final GeoPosition eqPos)
    {
        for (final Asset asset : getGroup().getAssets())
        {
            // Assume that this asset is not within this region, will set to true during the threshold event
            if (asset.isWithinTaskThreshold(this, mag, eqPos))
            {
                setAboveThreshold(true);
                getGroup().setAboveThreshold(true);
            }
        }

    }

    /**
     * Magnitude tasks compare mag, and intensity tasks compare maxMmi, both including the
     * threshold. Tasks of any other type, such as "N", are never set.
     */
    public void setAboveThresholdBasedOnEq(final double mag, final double maxMmi)
    {
        if (isMagnitude())
        {
            if (mag >= getThreshold())
                setAboveThreshold(true);
        }
        else if (isIntensity())
            if (maxMmi >= getThreshold())
                setAboveThreshold(true);
    }

    /**
     * @return the id of the task
     */
    public int getId()
    {
        return id;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public String getAuthShortName()
    {
        return authShortName;
    }

    public String getThresholdType()
    {
        return thresholdType;
    }

    public float getThreshold()
    {
        return threshold;
    }

    public float getMaxThreshold()
    {
        return maxThreshold;
    }

    public float getPriority()
    {
        return priority;
    }

    public String getMessage()
    {
        return message;
    }

    public String getTemplateType()
    {
        return templateType;
    }

    public boolean isAboveThreshold()
    {
        return aboveThreshold;
    }

    public String getAuthorityName()
    {
        return authorityName;
    }

    public String getTitle()
    {
        return title;
    }

    public void setAuthorityName(final String authorityName)
    {
        this.authorityName = authorityName;
    }

    /**
     * @param aboveThreshold the aboveThreshold to set
     */
    public void setAboveThreshold(final boolean aboveThreshold)
    {
        this.aboveThreshold = aboveThreshold;
    }

    public boolean isPdf()
    {
        return hasPdf;
    }

    public Group getGroup()
    {
        return group;
    }

    public void setGroup(final Group group)
    {
        this.group = group;
    }

    public boolean isShow()
    {
        return show;
    }

    public boolean isIntensity()
    {
        return INTENTSITY_TYPE.equals(thresholdType);
    }

    public boolean isMagnitude()
    {
        return MAGNITUDE_TYPE.equals(thresholdType);
    }

    /**
     * Higher priority sorts first. For other=2.0 and this=1.5 the result is positive.
     * Only equal priorities compare as 0.
     */
    @Override
    public int compareTo(final Task other)
    {
        // Compare the priorities directly so that small differences still order the tasks
        return Float.compare(other.getPriority(), getPriority());
    }

    @Override
    public boolean equals(final Object object)
    {
        boolean same = false;

        // Equality uses only authShortName, so tasks with different ids but the same authority are
        // equal. A HashSet keeps one task per authority.
        if (object != null && object instanceof Task)
        {
            Task other = (Task)object;
            same = authShortName.equals(other.getAuthShortName());
        }
        return same;
    }

    @Override
    public int hashCode()
    {
        int hash = 3;
        // The hash uses only authShortName so that it stays consistent with equals.
        hash = 43 * hash + Objects.hashCode(authShortName);
        return hash;
    }

    private String[] makeMessages(String message)
    {
        // A ';' splits lines. Trailing empty pieces are dropped, so "a;b;" gives ["a","b"], while
        // "" gives [""].
        return message.split(";");
    }

    public String[] getMessages()
    {
        return messages;
    }

    public int getTemplateId()
    {
        return templateId;
    }

    /**
     * @return the dependsOn
     */
    public int[] getDependsOn()
    {
        return dependsOn;
    }

    public String getDependsOnStr()
    {
        return dependsOnStr;
    }
    /*
     * @param message the message to set
     */
    public void setMessage(String message)
    {
        // This keeps messages in step with message.
        this.message = message;
        this.messages = makeMessages(message);
    }

    public String getSmsMessage()
    {
        return smsMessage;
    }

    /**
     * @param smsMessage the smsMessage to set
     */
    public void setSmsMessage(String smsMessage)
    {
        this.smsMessage = smsMessage;
    }

    double getDistance()
    {
        // 10000 is returned when the group has no point assets. The assets' cached distances must
        // already have been filled in by getDistanceTo.
        double closestDist = 10000;
        
        // 0 is returned when no group is set.
        if (group ==null)
            return 0; // no sites so no distance
        // Find the closest associated site
        for (final Asset a : group.getAssets())
        {
            if (!a.isArea())
            {
               double assetDist = a.getDistance();
               if (assetDist < closestDist)
                   closestDist = assetDist;
            }
        }
        return closestDist;
    }

    public boolean isSms()
    {
       // This match ignores case, unlike the check that sets hasPdf.
       return  (templateType != null && templateType.equalsIgnoreCase("sms"));
    }

    /**
     * @return the emails
     */
    public String getEmails()
    {
        return emails;
    }

    /**
     * @param emails the emails to set
     */
    public void setEmails(String emails)
    {
        this.emails = emails;
    }

}
