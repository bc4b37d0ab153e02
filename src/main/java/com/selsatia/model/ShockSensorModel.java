/*
 * Carries one three-axis shock reading as boxed Double values that are set once in the constructor
 * and read back only through toString.
 */
package com.selsatia.model;

/**
 * Holds the shock reading on the three axes.
 */
public class ShockSensorModel {
    private Double shockX;
    private Double shockY;
    private Double shockZ;

    public ShockSensorModel(Double shockX, Double shockY, Double shockZ) {
        this.shockX = shockX;
        this.shockY = shockY;
        this.shockZ = shockZ;
    }

    @Override
    public String toString() {
        // A missing axis prints as the word null, because string concatenation renders a null
        // Double that way.
        return "ShockSensorModel{" +
                "shockX=" + shockX +
                ", shockY=" + shockY +
                ", shockZ=" + shockZ +
                '}';
    }
}
