/*
 * Holds static helpers. One resets the shared cookie state in Config. The other builds a readable
 * alert-filter summary: the private overload supplies the event count, the event kinds and the
 * time-filter type, and the public one appends the filter's event time formatted by V5DateUtils.
 */
package com.selsatia.Utility;

import android.content.Context;

import com.selsatia.constant.Constant;
import com.selsatia.model.AlertFilterModel;
import com.dornelor.server.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class GenericUtility {

    public static void clearCookies() {
        // Both the header list and the cookie string are replaced, so CookieImageDownloader sends
        // no Cookie header on later downloads.
        Config.setCookieHeader = new ArrayList<>();
        Config.COOKIES = "";
    }

    private static String getAlertFilterSummary(AlertFilterModel alertFilterModel) {
        String summaryText = "Showing first " + alertFilterModel.getEventCount() + " ";
        // Copied into a list so that containsAll can test it against each whole event set.
        List<String> eventTypesList = new ArrayList<>(Arrays.asList(alertFilterModel.getEventTypes()));
        boolean isGsl = eventTypesList.containsAll(Constant.gslEventsSet);
        boolean isVideo = eventTypesList.containsAll(Constant.videoEventsSet);
        // If neither set is fully present, no kind word is added, giving "Showing first 10  events
        // " followed by the lowercased filter name.
        if (isGsl && (isVideo)) {
            summaryText += "Video and GSL";
        } else if (isVideo) {
            summaryText += "Video";
        } else if (isGsl) {
            summaryText += "GSL";
        }

        summaryText += " events "+alertFilterModel.getTimeFilterType().name().toLowerCase()+" ";

        return summaryText;
    }

    public static String getAlertFilterSummary(AlertFilterModel alertFilterModel, Context mContext, TimeZone timeZone) {
        String summaryText = getAlertFilterSummary(alertFilterModel);
        return summaryText+ V5DateUtils.getDefaultDateTimeStringForDisplay(alertFilterModel.getEventTime(),timeZone,mContext);
    }
}
