package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description. The stand-in chart draws no description text (the
 * app turns it off).
 */
public class Description extends ComponentBase {
}
