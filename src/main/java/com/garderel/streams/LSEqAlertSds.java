/*
 * Supplies earthquake-alert data to the EqAlertSds base from a property file, passing null as the
 * base's first constructor argument. makeTests fills the inherited unitsMap and testsMap for a
 * site. E-mail recipients come from the same settings, and attachment paths are built from the
 * hub's trigger-archive template.
 */
package com.garderel.streams;

import com.garderel.database.eqalert.TestPOJO;
import com.garderel.database.eqalert.UnitsPOJO;
import com.garderel.eqalert.AlertListener;
import com.garderel.eqalert.EqAlertSds;
import com.garderel.props.HubProps;
import com.garderel.util.PropertyFile;
import com.garderel.wave.SiteData;
import com.garderel.wave.SiteDataSet;

import java.util.ArrayList;

public class LSEqAlertSds extends EqAlertSds {

    private eqAlertSettingsProps _settingsProps;

    public LSEqAlertSds(PropertyFile props, AlertListener listener) {
        super(null, props, listener);
        // All settings lookups below go through this object, which is built from the same property
        // file the base receives.
        _settingsProps = new eqAlertSettingsProps(props);
    }
    
    // Builds the units and tests for a site from the settings and stores them in the maps
    @Override
    protected ArrayList<TestPOJO> makeTests(String siteCode) {
        
        // Each settings entry pairs units with a test. Splitting them keeps both lists in the same
        // order, so entry i of the units list belongs to entry i of the tests list.
        ArrayList<eqAlertSettingsProps.UnitTestPOJO> utp = _settingsProps.getUnitTestsForSite(siteCode);
        ArrayList<UnitsPOJO> u = new ArrayList<>();
        ArrayList<TestPOJO> t = new ArrayList<>();
        
        for(eqAlertSettingsProps.UnitTestPOJO ut : utp){
            u.add(ut.units);
            t.add(ut.test);
        }             
        // Replaces any lists stored earlier for this site code.
        unitsMap.put(siteCode, u);
        testsMap.put(siteCode, t);
        return t;
    }
    
    @Override
    protected String getEmailRecipients(String siteCode) {
        return _settingsProps.getEmailRecipients(siteCode);
    } 
    
    @Override
    public String getExtraMessage() {
        return "";
    }  
    
    @Override
    public String getAttachmentPath(SiteDataSet sds) {
        String template = Streams.HUB_PROPS.getTrigArchive();
        // The network stays null and the id is "0". The station name is filled in only when the
        // set holds exactly one site; otherwise it stays null as well.
        String stn = null;
        String net = null;
        String geckoId = "0";
        
        if(sds.getSites().size() == 1) {
            SiteData sd = (SiteData) sds.getFirstChild();
            stn = sd.getName();
        }
        
        return HubProps.fillWildcards(template, sds.getStartCalendar(), stn, net, geckoId);
    }
}
