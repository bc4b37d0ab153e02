/*
 * Holds four current and four voltage readings as unparsed strings. They are built either from
 * eight explicit values or from a JSON object whose keys current_0 to current_3 and volt_0 to
 * volt_3 map to the fields with the same index. SensorDataModel reads those same keys and calls
 * the explicit constructor, so both routes fill the fields in the same way.
 */
package com.selsatia.model;

import org.json.JSONObject;

public class PowerSourceModel {
    private String current0;
    private String current1;
    private String current2;
    private String current3;
    private String voltage0;
    private String voltage1;
    private String voltage2;
    private String voltage3;

    /**
     * The argument order is all four currents and then all four voltages, each in index order.
     * Swapping the two groups still compiles because every parameter is a String.
     */
    public PowerSourceModel(String current0, String current1, String current2, String current3, String voltage0, String voltage1, String voltage2, String voltage3) {
        this.current0 = current0;
        this.current1 = current1;
        this.current2 = current2;
        this.current3 = current3;
        this.voltage0 = voltage0;
        this.voltage1 = voltage1;
        this.voltage2 = voltage2;
        this.voltage3 = voltage3;
    }

    /**
     * optString turns a missing key into "", so an absent reading cannot be told from an empty
     * one. A null argument throws NullPointerException.
     */
    public PowerSourceModel(JSONObject powerSourceDataJSON) {
        this.current0 = powerSourceDataJSON.optString("current_0");
        this.current1 = powerSourceDataJSON.optString("current_1");
        this.current2 = powerSourceDataJSON.optString("current_2");
        this.current3 = powerSourceDataJSON.optString("current_3");
        this.voltage0 = powerSourceDataJSON.optString("volt_0");
        this.voltage1 = powerSourceDataJSON.optString("volt_1");
        this.voltage2 = powerSourceDataJSON.optString("volt_2");
        this.voltage3 = powerSourceDataJSON.optString("volt_3");
    }

    public String getCurrent0() {
        return current0;
    }

    /**
     * Setters store the value as given with no numeric check, so callers that convert to numbers
     * must handle "" and other non-numeric text.
     */
    public void setCurrent0(String current0) {
        this.current0 = current0;
    }

    public String getCurrent1() {
        return current1;
    }

    public void setCurrent1(String current1) {
        this.current1 = current1;
    }

    public String getCurrent2() {
        return current2;
    }

    public void setCurrent2(String current2) {
        this.current2 = current2;
    }

    public String getCurrent3() {
        return current3;
    }

    public void setCurrent3(String current3) {
        this.current3 = current3;
    }

    public String getVoltage0() {
        return voltage0;
    }

    public void setVoltage0(String voltage0) {
        this.voltage0 = voltage0;
    }

    public String getVoltage1() {
        return voltage1;
    }

    public void setVoltage1(String voltage1) {
        this.voltage1 = voltage1;
    }

    public String getVoltage2() {
        return voltage2;
    }

    public void setVoltage2(String voltage2) {
        this.voltage2 = voltage2;
    }

    public String getVoltage3() {
        return voltage3;
    }

    public void setVoltage3(String voltage3) {
        this.voltage3 = voltage3;
    }

    /**
     * Lists all eight fields in the constructor's order, currents before voltages, for logging.
     */
    @Override
    public String toString() {
        return "PowerSourceModel{" +
                "current0='" + current0 + '\'' +
                ", current1='" + current1 + '\'' +
                ", current2='" + current2 + '\'' +
                ", current3='" + current3 + '\'' +
                ", voltage0='" + voltage0 + '\'' +
                ", voltage1='" + voltage1 + '\'' +
                ", voltage2='" + voltage2 + '\'' +
                ", voltage3='" + voltage3 + '\'' +
                '}';
    }
}
