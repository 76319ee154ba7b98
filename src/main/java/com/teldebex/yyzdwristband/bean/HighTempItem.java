/*
 * Pairs a high-temperature value with the text shown for it; toString returns only that text, so
 * anything that renders the item through toString displays showHighTemp.
 */
package com.teldebex.yyzdwristband.bean;

import java.util.Objects;

public class HighTempItem {

    private float highTemp;
    private String showHighTemp;

    public HighTempItem() {
    }

    public HighTempItem(float highTemp, String showHighTemp) {
        this.highTemp = highTemp;
        this.showHighTemp = showHighTemp;
    }

    public float getHighTemp() {
        return highTemp;
    }

    public void setHighTemp(float highTemp) {
        this.highTemp = highTemp;
    }

    public String getShowHighTemp() {
        return showHighTemp;
    }

    public void setShowHighTemp(String showHighTemp) {
        this.showHighTemp = showHighTemp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HighTempItem that = (HighTempItem) o;
        // Values within 0.001 count as equal: 37.3 and 37.3005 match, while 37.3 and 37.302 do
        // not.
        return Math.abs(that.highTemp - highTemp) < 0.001;
    }

    @Override
    public int hashCode() {
        return Objects.hash(highTemp);
    }

    @Override
    public String toString() {
        return showHighTemp;
    }
}
