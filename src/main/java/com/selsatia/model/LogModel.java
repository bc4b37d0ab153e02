/*
 * Holds one log entry of exception, request and response text, with a time in epoch milliseconds.
 * The fields are public and are set directly.
 */
package com.selsatia.model;

import java.util.Date;

public class LogModel {
    public String mLogId;
    public String mException;
    public String mRequest;
    public String mResponse;
    public long mLogTime;

    public LogModel() {
        mLogId = "";
        mException = "";
        mRequest = "";
        mResponse = "";
        // Stamps the entry with the current time in milliseconds since the epoch.
        mLogTime = new Date().getTime();
    }

    public LogModel(String mLodId, String mException, String mRequest, String mResponce, String mLogTime) {
        this.mLogId = mLodId;
        this.mException = mException;
        this.mRequest = mRequest;
        this.mResponse = mResponce;
        // mLogTime must be decimal digits, because parseLong throws NumberFormatException
        // otherwise.
        this.mLogTime = Long.parseLong(mLogTime);
    }
}
