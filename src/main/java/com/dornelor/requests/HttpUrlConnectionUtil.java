package com.dornelor.requests;

import com.dornelor.server.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections that carry the session cookies kept in Config.
 */
public class HttpUrlConnectionUtil {
    private static String cookieStr;


    public HttpUrlConnectionUtil() {
        super();

    }

    /*
     * Opens a connection to the given URL with the stored session cookies
     * attached.
     */
    public static HttpURLConnection getInstance(String requestURL) {

        URL url = null;
        // Each call has its own connection, so a failed open returns null and not the connection
        // of an earlier call or of another thread.
        HttpURLConnection httpURLConnection = null;
        try {
            url = new URL(requestURL);
            httpURLConnection = (HttpURLConnection) url.openConnection();

            // Cookies from Config.setCookieHeader take precedence; each is followed by ";", so two
            // cookies give "a=1;b=2;". Config.COOKIES is only used when that list is empty.
            if (Config.setCookieHeader.size() > 0) {
                StringBuilder sb = new StringBuilder();

                for (String cookie : Config.setCookieHeader) {
                    sb.append(cookie).append(
                            ";");
                }

                cookieStr = sb
                        .toString();
                httpURLConnection.setRequestProperty(
                        "Cookie", cookieStr);
            } else if(Config.COOKIES!=null && Config.COOKIES.length()>0) {
                httpURLConnection.setRequestProperty(
                        "Cookie", Config.COOKIES);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }


        // Returns null if the URL is malformed or opening fails.
        return httpURLConnection;


    }

}
