/*
 * Wraps one whole-number temperature reading, set at construction and read back through the getter
 * or toString, so fractional degrees cannot be held.
 */
package com.selsatia.model;

/**
 * Holds the temperature reading, in degrees Celsius.
 */
public class TemperatureSensorModel {
    private int temperature;

    public TemperatureSensorModel(int temperature) {
        this.temperature = temperature;
    }

    public int getTemperature() {
        return temperature;
    }

    @Override
    public String toString() {
        return "TemperatureSensorModel{" +
                "temperature=" + temperature +
                '}';
    }
}
