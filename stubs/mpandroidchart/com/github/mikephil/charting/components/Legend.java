package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend. The stand-in chart draws no legend (the app turns it off).
 */
public class Legend extends ComponentBase {
}
