package com.selsatia.constant;

/**
 * <p>
 * This file contains list of hard coded API end points.
 * </p>
 */

public class ConstantAPIEndPoints {
    /**
     * The clip identifier is appended after the trailing slash, then alertClipPlayApiEndStr closes
     * the path.
     */
    public static final String alertClipPlayApi = "/api/media/alertclipvideo/play/";

    public static final String alertClipPlayApiEndStr = "/clip.mp4";

    public static final String alertClipDownloadApi = "/api/media/alertclipvideo/download/";

}
