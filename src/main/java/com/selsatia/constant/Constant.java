/*
 * Holds app-wide constants: file and stream labels, unit symbols, feature codes, request codes,
 * default counts and event-type codes, plus a few static fields that other code can change at
 * runtime. The static block runs once when the class loads. It fills the event-type list and
 * builds the video and GSL event sets from their arrays, so the sets are ready for any code that
 * reads them.
 */
package com.selsatia.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Constant {
    public static final String ALERT_CLIP_EXTENTION = ".mp4";
    public static final String RTSP = "RTSP";
    public static final String HLS = "HLS";

    public static final int ALERT_GSL_SINGLE_SHOT = 31;
    public static final int ALERT_GSL_FUSION= 32;

    public static String mUnitName = "";
    public static String mUnitId = "";
        public static final String VOLTAGE_UNIT = "V";
    public static final String TEMPERATURE_UNIT = "\u2103";
    public static final String SENSORDATA_TYPE = "pcSensorData";
    public static final String SENSORDATA_EVENTYPE_PARAM = "sa";
    public static final String DEGREE_SYMBOLE = "\u00B0";

    public static final String string1 = "YOUR_KEY";

    public static final String string1Desc = "sysV5Ltd";

    public static final String EULA_FILE_PATH = "file:///android_asset/v5eula.htm";
    public static final String SERVER_URL = "url";
    /**
     * Not final because the login screen overwrites it, first with the app name string and then,
     * after a successful login, with the domain id the server returns.
     */
    public static String LOGGED_IN_DOMAIN = "V5 systems";
    public static String DOWNLOAD_URL = "";
    /**
     * Also used as the display value and lookup key of TimeZonePrefs.UTC.
     */
    public static final String DEFAULT_TIME_ZONE = "GMT";

    /**
     * Passed as the last argument when the login screen builds its drop-down adapters.
     */
    public static final int LIVE = 1;
    public static final int HISTORY = 2;
    public static final int REQUEST_LOG=1;
    public static final int EXCEPTION_LOG=2;

    public static final String videoDisplayName = "Video";
    public static final String gslDisplayName = "GSL";


    public static final int HISTORY_LENGTH = 5;

    public static final int MORE = 4;

    public static final int PREFERD_STREAM = 4;

    public static final int NUMBER_ALERT = 3;

    public static final int ARGB_LIGHT_COLOR_GREEN = 0x00FF00; //green color


    public static final int SERVER_ADDRESS = 1;

    public static final String GSL_FEATURE_CODE = "gsl";
    public static final String PSU_FEATURE_CODE = "psu";
    public static final String LPR_FEATURE_CODE = "lpr";
    public static final String FULL_ATTR_TYPE = "full";
    public static final String BASIC_ATTR_TYPE = "basic";


    public static final int PERMISSION_REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 0x02;
    public static final int ONLINE_UNIT_STATUS = 0x01;

    public static final String PUSH_TOKEN_TYPE = "ANDROID";

    public static final int DEFAULT_EVENT_COUNT = 500;
    public static final int DEFAULT_ALERT_COUNT = 50;

    public static final String UNIT_LABEL="UNITLABEL";

    public static final int ALERT = 0x03;

    /**
     * The reference is final but the list itself can change; the static block fills it with four
     * codes in the order va, gsl, lpr, fusion.
     */
    public static final List<String> eventType = new ArrayList<>();

    /**
     * Null in the declaration, but the static block assigns both arrays when the class loads, so
     * code that reads them through this class sees the arrays.
     */
    public static  String[] videoEventsArray = null;
    public static String[] gslEventsArray = null;

    /**
     * Built from the arrays so a code can be checked with contains: "fusion" is in gslEventsSet
     * but not in videoEventsSet.
     */
    public static Set<String> videoEventsSet = null;
    public static Set<String> gslEventsSet = null;

    static {
        eventType.add("va");
        eventType.add("gsl");
        eventType.add("lpr");
        eventType.add("fusion");

        videoEventsArray= new String[]{"va"};
        gslEventsArray=new String[]{"gsl","fusion"};

        videoEventsSet=new HashSet<String>(Arrays.asList(videoEventsArray));
    gslEventsSet= new HashSet<String>(Arrays.asList(gslEventsArray));
        defaultAlertCount = 20;
    }

  /**
   * Has no initializer, so the 20 assigned in the static block above stays; an initializer here
   * would run after that block and replace it.
   */
  public static int defaultAlertCount ;

}
