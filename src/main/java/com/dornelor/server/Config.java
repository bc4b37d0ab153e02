package com.dornelor.server;

import java.util.ArrayList;

/**
 * Server address and session cookies shared by every request.
 */
public class Config {

    /**
     * Base URL of the service, e.g. "http://host:port"; request paths are appended to it.
     */
    public static String SERVICE_URL = null;

    /**
     * The session cookies joined as sent, e.g. "a=1;b=2;".
     */
    public static String COOKIES = "";

    /**
     * The session cookies ("name=value") from the last answer that set any.
     */
    public static ArrayList<String> setCookieHeader = new ArrayList<String>();
}
