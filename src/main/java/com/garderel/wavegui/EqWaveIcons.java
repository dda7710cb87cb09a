/*
 * Loads the image resources once and exposes them as shared static MultiResolutionIcon fields.
 * Single icons are built in the static initializer from paths under dir, either with one size or
 * with two dimensions, so they exist as soon as the class is initialized. The rotation and
 * polarity arrays are only allocated there. Constructing an instance fills them through makeIcons,
 * and later instances leave arrays whose first slot is already filled alone. Getters hand out
 * these same shared objects.
 */
package com.garderel.wavegui;

import com.garderel.gui.MultiResolutionIcon;

/**
 * Holds images for Wave 
 */
public class EqWaveIcons {

    
    public static final int SMALL_INDEX = 0;
    public static final int BIG_INDEX = 1;
    private static final int NUM_SIZES = 2;
    public static final int CHANNEL_ICON_SIZE = 16;
    public static final int TITLE_ICON_SIZE = 40;
    
    /**
     * Direction codes for the rotation getters; any value other than ROTATION_HORIZONTAL yields
     * the vertical set.
     */
    public static final int ROTATION_HORIZONTAL = 0;
    public static final int ROTATION_VERTICAL = 1;
    
    
    /**
     * Directory in JAR that holds buttons
     */
    public static final String dirOld = "com/garderel/graphics/"; 
    /**
     * Prefix joined to every icon file name here, including subfolder paths such as arrivals/ and
     * rotation/horizontal/.
     */
    public static final String dir = "/com/garderel/graphics/"; 
    public static final String bigDir = "com/garderel/graphics/big/";
    
    // Dimensions of toolbar icons
    private static final int BSIZE = 40;
    
    // Title Icons
    public static final MultiResolutionIcon ZOOMIN_ICONS;
    public static final MultiResolutionIcon ZOOMOUT_ICONS;
    public static final MultiResolutionIcon OTHER_ICONS;
    public static final MultiResolutionIcon FULL_ICONS;
    public static final MultiResolutionIcon SYNC_ICONS;
    public static final MultiResolutionIcon SORT_ICONS;
    public static final MultiResolutionIcon AMP_GROUP_ICONS;
    public static final MultiResolutionIcon ZERO_ICONS;
    public static final MultiResolutionIcon VECTOR2D_ICONS;
    public static final MultiResolutionIcon VECTOR3D_ICONS;
    public static final MultiResolutionIcon TRIM_ICONS;
    public static final MultiResolutionIcon WAVEFORM_ICONS;
    public static final MultiResolutionIcon[] ROTATION_HORI_ICONS;
    public static final MultiResolutionIcon[] ROTATION_VERT_ICONS;
    public static final MultiResolutionIcon[] ROTATION_HORI_CONTROL_ICONS;
    public static final MultiResolutionIcon[] ROTATION_VERT_CONTROL_ICONS;
    public static final MultiResolutionIcon[] POLARITY_ICONS;

    // Filter Icons
    public static final MultiResolutionIcon FILTER_PRESET_ICONS;
    public static final MultiResolutionIcon FILTER_CUSTOM_ICONS;
    public static final MultiResolutionIcon FILTER_CLEAR_ICONS;
    public static final MultiResolutionIcon FILTER_FOURIER_ICONS;

    public static final MultiResolutionIcon FILTER_PRESET_TOOLBAR_ICONS;
    public static final MultiResolutionIcon FILTER_CUSTOM_TOOLBAR_ICONS;
    public static final MultiResolutionIcon FILTER_CLEAR_TOOLBAR_ICONS;
    
    public static final MultiResolutionIcon INFO_ICONS; 
    /**
     * Unlike the fields above, these are not final, so other code may replace them after class
     * initialization.
     */
    public static MultiResolutionIcon MAX_ICONS;
    public static MultiResolutionIcon MIN_ICONS;
    public static MultiResolutionIcon DISP_ICONS;
    public static MultiResolutionIcon VEL_ICONS;
    public static MultiResolutionIcon ACC_ICONS;
    public static MultiResolutionIcon[] CHART_TYPES;
    public static MultiResolutionIcon SAVE_EVENT;
    public static MultiResolutionIcon BLUE_COG;
    public static MultiResolutionIcon SETTINGS_COG;
    public static MultiResolutionIcon MAP_PIN;
    public static MultiResolutionIcon DEFER_RED_ARRS;
    public static MultiResolutionIcon DEFER_YELLOW_ARRS;
    public static MultiResolutionIcon DEFER_GREEN_ARRS;
    public static MultiResolutionIcon INCLUDE_RED_ARRS;
    public static MultiResolutionIcon INCLUDE_YELLOW_ARRS;
    public static MultiResolutionIcon INCLUDE_GREEN_ARRS;
    
    
    /**
     * Holds this class's class loader, recorded when an instance makes its icons.
     */
    ClassLoader cl;
    static {
        // Runs at class initialization, so the first access to any static icon triggers loading of
        // every icon in this block.
        ZOOMIN_ICONS    = new MultiResolutionIcon( dir + "zoomin.png",     BSIZE );
        ZOOMOUT_ICONS   = new MultiResolutionIcon( dir + "zoomout.png",    BSIZE );
        OTHER_ICONS     = new MultiResolutionIcon( dir + "set.png",        BSIZE );
        FULL_ICONS      = new MultiResolutionIcon( dir + "full.png",       BSIZE );
        SYNC_ICONS      = new MultiResolutionIcon( dir + "sync.png",       BSIZE );
        SORT_ICONS      = new MultiResolutionIcon( dir + "sort.png",       BSIZE );
        AMP_GROUP_ICONS = new MultiResolutionIcon( dir + "ampgroup.png",   BSIZE );
        ZERO_ICONS      = new MultiResolutionIcon( dir + "zero.png",       BSIZE );
        VECTOR2D_ICONS  = new MultiResolutionIcon( dir + "sum2d.png",      BSIZE );  
        VECTOR3D_ICONS  = new MultiResolutionIcon( dir + "sum3d.png",      BSIZE );  
        TRIM_ICONS      = new MultiResolutionIcon( dir + "trim.png",       BSIZE );            
        WAVEFORM_ICONS  = new MultiResolutionIcon( dir + "waveforms.png",  BSIZE );  
        // The arrays get their final length here but stay empty until an instance runs makeIcons.
        // The lengths match the file-name lists passed there: two for the compass and polarity
        // images, and four for the control steps.
        ROTATION_HORI_ICONS = new MultiResolutionIcon[2];     
        ROTATION_VERT_ICONS = new MultiResolutionIcon[2];        
        ROTATION_HORI_CONTROL_ICONS = new MultiResolutionIcon[4];  
        ROTATION_VERT_CONTROL_ICONS = new MultiResolutionIcon[4];
        POLARITY_ICONS      = new MultiResolutionIcon[2];
        // The filter icons use a single size of 16, and the reused variable is raised to 40 for
        // the toolbar variants below.
        int height = 16;
        FILTER_PRESET_ICONS  = new MultiResolutionIcon( dir + "filterpreset.png",  height );     
        FILTER_CUSTOM_ICONS  = new MultiResolutionIcon( dir + "filtercustom.png",  height );   
        FILTER_CLEAR_ICONS   = new MultiResolutionIcon( dir + "filterclear.png" ,  height );     
        FILTER_FOURIER_ICONS = new MultiResolutionIcon( dir + "spectro.png"     ,  height );
        
        height = 40;
        FILTER_PRESET_TOOLBAR_ICONS  = new MultiResolutionIcon( dir + "filterpresettoolbar.png",  height );     
        FILTER_CUSTOM_TOOLBAR_ICONS  = new MultiResolutionIcon( dir + "filtercustomtoolbar.png",  height );   
        FILTER_CLEAR_TOOLBAR_ICONS   = new MultiResolutionIcon( dir + "filtercleartoolbar.png" ,  height ); 
        
        // Info, expand and minimise use a single size of 16.
        INFO_ICONS  = new MultiResolutionIcon( dir + "info.png",    16 );   
        MAX_ICONS   = new MultiResolutionIcon( dir + "expand.png",   16 );
        MIN_ICONS   = new MultiResolutionIcon( dir + "minimise.png", 16 );
        // Unit icons take two dimensions, 32 and 16, instead of a single size.
        DISP_ICONS  = new MultiResolutionIcon( dir + "disp.png", 32, 16 );
        VEL_ICONS   = new MultiResolutionIcon( dir + "vel.png",  32, 16 );
        ACC_ICONS   = new MultiResolutionIcon( dir + "acc.png",  32, 16 );
        // Three slots are allocated for the chart type icons.
        CHART_TYPES = new MultiResolutionIcon[3];
        // These pass BSIZE for both dimensions, giving 40 by 40.
        SAVE_EVENT   = new MultiResolutionIcon( dir + "saveevent.png",  BSIZE, BSIZE );
        BLUE_COG     = new MultiResolutionIcon( dir + "settings64.png", 16, 16 );
        SETTINGS_COG = new MultiResolutionIcon( dir + "cog.png",        BSIZE, BSIZE );
        MAP_PIN      = new MultiResolutionIcon( dir + "pinbig.png",     13, 22 );
        // Arrival icons sit in the arrivals subfolder under dir.
        DEFER_RED_ARRS      = new MultiResolutionIcon( dir + "arrivals/deferred.png",      BSIZE, BSIZE );
        DEFER_YELLOW_ARRS   = new MultiResolutionIcon( dir + "arrivals/deferyellow.png",   BSIZE, BSIZE );
        DEFER_GREEN_ARRS    = new MultiResolutionIcon( dir + "arrivals/defergreen.png",    BSIZE, BSIZE );
        INCLUDE_RED_ARRS    = new MultiResolutionIcon( dir + "arrivals/includered.png",    BSIZE, BSIZE );
        INCLUDE_YELLOW_ARRS = new MultiResolutionIcon( dir + "arrivals/includeyellow.png", BSIZE, BSIZE );
        INCLUDE_GREEN_ARRS  = new MultiResolutionIcon( dir + "arrivals/includegreen.png",  BSIZE, BSIZE );
    }

    /**
     * Construct at least once before reading the rotation or polarity arrays or their getters,
     * because until then their slots are null.
     */
    public EqWaveIcons( ) {
        makeIcons(); // loads icons from the JAR
    }
    
    private void makeIcons() 
    {
        this.cl = getClass().getClassLoader();
        // The control step icons are 22 by 16, while the compass and polarity icons are 16 by 16.
        int width = 22;
        makeIcons( ROTATION_HORI_ICONS,          new String[]{"compass-clear.png","compass.png"},                 "rotation/horizontal/", 16, 16);
        makeIcons( ROTATION_VERT_ICONS,          new String[]{"compass-clear.png","compass.png"},                 "rotation/vertical/",   16, 16);
        makeIcons( ROTATION_HORI_CONTROL_ICONS,  new String[]{"neg10.png", "neg1.png", "pos1.png", "pos10.png"}, "rotation/horizontal/", width, 16);
        makeIcons( ROTATION_VERT_CONTROL_ICONS,  new String[]{"neg10.png", "neg1.png", "pos1.png", "pos10.png"}, "rotation/vertical/",   width, 16);
        // An empty folder means the polarity images sit directly under dir.
        makeIcons( POLARITY_ICONS,               new String[]{"flipup.png","flipdown.png"},                                        "",                     16, 16);
    }
    private void makeIcon( MultiResolutionIcon icon, String filename)
    {
        if( icon != null ) return;
        icon = new MultiResolutionIcon( dir + filename, BSIZE );
    }
    /**
     * Fills the array in the order of filenames, so slot i holds filenames[i]. For example, the
     * control icons neg10, neg1, pos1 and pos10 land in slots 0 to 3.
     */
    private void makeIcons( MultiResolutionIcon icons[], String filenames[], String folder, int width, int height)
    {
        if( icons == null ) icons = new MultiResolutionIcon[ filenames.length ];
        // Only slot 0 is checked. A filled array is skipped, but if its first image failed to load
        // earlier, the whole array is loaded again.
        if( icons[0] != null ) return;
        // Makes folder end with a slash unless it is empty: 'rotation/vertical' becomes
        // 'rotation/vertical/', while '' stays ''.
        if( !folder.endsWith("/") && folder.length()>0 ) folder = folder + "/";
    
        for(int i=0; i<filenames.length; i++)
            try
            {
                // The path is built as dir + folder + name, for example dir +
                // 'rotation/horizontal/' + 'pos10.png'.
                icons[i] = new MultiResolutionIcon( dir + folder + filenames[i], width, height);
            
            }
            catch (Exception e)
            {
                // A failed image is only printed. Its slot keeps its previous value, and the loop
                // carries on with the next file.
                System.out.println("ERROR EqWaveIcons.makeIcons() "+filenames[i]+" "+folder+" "+e);
            }
    }
    

    /**
     * Like the other getters, this returns the shared static icon rather than a copy made here.
     */
    public MultiResolutionIcon getZOOMIN_ICONS() 
    {
        return ZOOMIN_ICONS;
    }

    public MultiResolutionIcon getFILTER_PRESET_ICONS() 
    {
        return FILTER_PRESET_ICONS;
    }

    public MultiResolutionIcon getFILTER_CUSTOM_ICONS() {
        return FILTER_CUSTOM_ICONS;
    }

    public MultiResolutionIcon getINFO_ICONS() {
        return INFO_ICONS;
    }

 
    
    public MultiResolutionIcon getFILTER_CLEAR_ICONS() {
        return FILTER_CLEAR_ICONS;
    }

    public MultiResolutionIcon getFILTER_FOURIER_ICONS() {
        return FILTER_FOURIER_ICONS;
    }

    public MultiResolutionIcon getMAX_ICONS() {
        return MAX_ICONS;
    }

    public MultiResolutionIcon getMIN_ICONS() {
        return MIN_ICONS;
    }
    public MultiResolutionIcon getDISP_ICONS() {
        return DISP_ICONS;
    }
    public MultiResolutionIcon getVEL_ICONS() {
        return VEL_ICONS;
    }
    public MultiResolutionIcon getACC_ICONS() {
        return ACC_ICONS;
    }
    public MultiResolutionIcon[] getFourierIcons() {
        return CHART_TYPES;
    }
    /**
     * Slot 0 holds compass-clear.png and slot 1 holds compass.png.
     */
    public  MultiResolutionIcon[] getROTATION_ICON( int direction )
    {
        if( direction ==ROTATION_HORIZONTAL ) return ROTATION_HORI_ICONS;
        else   return ROTATION_VERT_ICONS;
    }
        /**
         * Slot 0 holds flipup.png and slot 1 holds flipdown.png.
         */
        public  MultiResolutionIcon[] getPOLARITY_ICONS( )
        {
            return POLARITY_ICONS;
        }
    /**
     * Uses the same direction rule as getROTATION_ICON and returns four step icons in the order
     * neg10, neg1, pos1, pos10.
     */
    public  MultiResolutionIcon[] getROTATION_CONTROL_ICONS( int direction )
    {
        if( direction ==ROTATION_HORIZONTAL ) return ROTATION_HORI_CONTROL_ICONS;
        else   return ROTATION_VERT_CONTROL_ICONS;
    }
}
