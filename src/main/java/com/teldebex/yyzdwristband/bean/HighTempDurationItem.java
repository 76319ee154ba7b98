package com.teldebex.yyzdwristband.bean;

/**
 * A high-temperature duration choice in minutes with its display text; toString gives the text,
 * so an ArrayAdapter shows it.
 */
public class HighTempDurationItem {

    private int duration;
    private String label;

    public HighTempDurationItem(int duration, String label) {
        this.duration = duration;
        this.label = label;
    }

    /**
     * The value to keep or send. The label is display text only.
     */
    public int getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return label;
    }
}
