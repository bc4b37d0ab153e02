package com.dornelor.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

    /**
     * A link to one event on the event path of the API,
     * "http://host:port/api/units/getAlert/{unitId}/{incidentId}".
     * group(1) is the server address, group(2) the unitId, group(3) "/" with the incidentId and
     * group(4) the incidentId.
     */
    private static final Pattern EVENT_LINK = Pattern.compile(
            "(https?://\\S+?)/api/units/getAlert/([^/?#\\s]+)(/([^/?#\\s]+))");

    /**
     * The matcher is not yet run: call matches() or find() before reading groups. A link without
     * the incidentId part does not match.
     */
    public static Matcher validate(String uri) {
        return EVENT_LINK.matcher(uri);
    }
}
