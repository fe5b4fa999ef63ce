package com.github.mikephil.charting.utils;

/**
 * Plain stand-in of MPAndroidChart's ViewPortHandler: the chart hands its instance to the value
 * formatter; this replacement keeps the drawing area in the chart itself.
 */
public class ViewPortHandler {
}
