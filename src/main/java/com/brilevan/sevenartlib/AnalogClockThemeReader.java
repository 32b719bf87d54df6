/*
 * Extends the basic theme reader with three hand tags, hour-hand, minute-hand and second-hand,
 * each giving a rectangle and a pivot in the unscaled hands image. readCustomTag stores the six
 * integers for each hand while the XML is parsed. createBitmaps later loads the dial and the
 * shared hands image at one scale factor, cuts each hand out of the hands image and scales the
 * pivots by the same factor. Results go into arrays supplied by the caller, in the order dial,
 * hour, minute, second for bitmaps and hour, minute, second for pivots.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class AnalogClockThemeReader extends BasicThemeReader {
    private static final String TAG = "AnalogClockThemeReader";
    /**
     * Six values each: x1, y1, x2, y2, xCenter, yCenter, in unscaled pixels; each stays null until
     * its tag has been read.
     */
    private int[] mHourRectAndCenter;
    private int[] mMinuteRectAndCenter;
    private int[] mSecondRectAndCenter;

    @Override
    protected String readCustomTag(XmlPullParser xml) {
        String result = null;
        String tag = xml.getName();
        boolean tagFound = false;
        int[] arr = null;
        if (tag.equals("hour-hand")) {
            tagFound = true;
            arr = readClockHandAttributes(xml);
            if (arr == null) {
                result = tag + " hand rectangle not defined";
            }
        } else if (tag.equals("minute-hand")) {
            tagFound = true;
            arr = readClockHandAttributes(xml);
            if (arr == null) {
                result = tag + " hand rectangle not defined";
            }
        } else if (tag.equals("second-hand")) {
            tagFound = true;
            arr = readClockHandAttributes(xml);
            if (arr == null) {
                result = tag + " hand rectangle not defined";
            }
        }
        if (result != null)
            return result;
        if (tagFound && arr != null) {
            if (tag.equals("hour-hand")) {
                mHourRectAndCenter = arr;
            } else if (tag.equals("minute-hand")) {
                mMinuteRectAndCenter = arr;
            } else if (tag.equals("second-hand")) {
                mSecondRectAndCenter = arr;
            }
        }
        return result;
    }

    /**
     * All six attributes are required and are read without a namespace; any absent or non-integer
     * value gives null. The values are not checked against each other, so an x2 below x1 is kept
     * as given.
     */
    private int[] readClockHandAttributes(XmlPullParser xml) {
        String x1String = xml.getAttributeValue(null, "x1");
        String y1String = xml.getAttributeValue(null, "y1");
        String x2String = xml.getAttributeValue(null, "x2");
        String y2String = xml.getAttributeValue(null, "y2");
        String xCenterString = xml.getAttributeValue(null, "xCenter");
        String yCenterString = xml.getAttributeValue(null, "yCenter");
        if (x1String == null || y1String == null
                || x2String == null || y2String == null
                || xCenterString == null || yCenterString == null) {
            Log.d(TAG, "some required rect attributes are missing");
            return null;
        }

        try {
            int x1 = Integer.parseInt(x1String);
            int y1 = Integer.parseInt(y1String);
            int x2 = Integer.parseInt(x2String);
            int y2 = Integer.parseInt(y2String);
            int xCenter = Integer.parseInt(xCenterString);
            int yCenter = Integer.parseInt(yCenterString);
            return new int[]{x1, y1, x2, y2, xCenter, yCenter};
        } catch (NumberFormatException e) {
            Log.d(TAG, "failed to parse int value");
            return null;
        }
    }

    public void createBitmaps(Context context, ScaleRules scaleRules, Bitmap[] outBitmaps,
                              Point[] outCenters) {
        // A factor of 0 selects the rules path in createBitmapsInternal.
        createBitmapsInternal(context, scaleRules, 0.0f, outBitmaps, outCenters);
    }

    public void createBitmaps(Context context, float scaleFactor, Bitmap[] outBitmaps, Point[] outCenters) {
        createBitmapsInternal(context, null, scaleFactor, outBitmaps, outCenters);
    }

    private void createBitmapsInternal(Context context, ScaleRules scaleRules, float scaleFactor,
                                       Bitmap[] outBitmaps, Point[] outCenters) {
        if (outBitmaps == null || outBitmaps.length < 4) {
            throw new IllegalArgumentException("expecting Bitmap[4] as bitmaps array");
        }
        if (outCenters == null || outCenters.length < 3) {
            throw new IllegalArgumentException("expecting Point[3] as centers array");
        }
        Bitmap dialBitmap = null;
        // Exactly one scale source must be given: rules with factor 0, or no rules with a nonzero
        // factor; anything else throws. On the rules path the factor applied to the dial comes
        // back in scaleCalc and is reused for the hands, so dial and hands share one scale.
        if (scaleRules != null && scaleFactor == 0.0f) {
            float[] scaleCalc = new float[1];
            dialBitmap = loadBitmap(context, scaleRules, "dial", scaleCalc);
            scaleFactor = scaleCalc[0];
        } else if (scaleRules == null && scaleFactor != 0.0f) {
            dialBitmap = loadBitmap(context, scaleFactor, "dial");
        } else {
            throw new RuntimeException("both scaleFactor and rules can't be specified");
        }
        if (dialBitmap == null) {
            throw new RuntimeException("No dial bitmap found");
        }

        // Always loaded at the fixed factor, so the hand rectangles below can be scaled with that
        // same number.
        Bitmap handsBmp = loadBitmap(context, scaleFactor, "hands");
        if (handsBmp == null) {
            throw new RuntimeException("No hands bitmap found");
        }

        outBitmaps[0] = dialBitmap;

        int x, y, w, h;
        // Each coordinate is rounded to nearest, and each size is rounded from the difference
        // rather than from the rounded ends: x1 10 and x2 50 at factor 1.5 give x 15 and width 60.
        x = (int) (mHourRectAndCenter[0] * scaleFactor + 0.5f);
        y = (int) (mHourRectAndCenter[1] * scaleFactor + 0.5f);
        w = (int) ((mHourRectAndCenter[2] - mHourRectAndCenter[0]) * scaleFactor + 0.5f);
        h = (int) ((mHourRectAndCenter[3] - mHourRectAndCenter[1]) * scaleFactor + 0.5f);
        // The width and height are clipped to the hands bitmap, since x and width rounded apart
        // can pass its edge by a pixel.
        if (y + h > handsBmp.getHeight()) {
            Log.d(TAG, "WARNING! hands bitmap for theme " + getThemeId() + " has wrong coords for hour hand, cutting!");
            // With a 100-pixel-high hands image, y 90 and h 12 become h 10.
            h = handsBmp.getHeight() - y;
        }
        // Width is clipped the same way but without a log entry.
        w = Math.min(w, handsBmp.getWidth() - x);
        // Copies a sub-region; Bitmap.createBitmap throws if x or y lies outside the hands image
        // or if the clipped size is not positive.
        outBitmaps[1] = Bitmap.createBitmap(handsBmp, x, y, w, h);

        x = (int) (mMinuteRectAndCenter[0] * scaleFactor + 0.5f);
        y = (int) (mMinuteRectAndCenter[1] * scaleFactor + 0.5f);
        w = (int) ((mMinuteRectAndCenter[2] - mMinuteRectAndCenter[0]) * scaleFactor + 0.5f);
        h = (int) ((mMinuteRectAndCenter[3] - mMinuteRectAndCenter[1]) * scaleFactor + 0.5f);
        if (y + h > handsBmp.getHeight()) {
            Log.d(TAG, "WARNING! hands bitmap for theme " + getThemeId() + " has wrong coords for minute hand, cutting!");
            h = handsBmp.getHeight() - y;
        }
        w = Math.min(w, handsBmp.getWidth() - x);
        outBitmaps[2] = Bitmap.createBitmap(handsBmp, x, y, w, h);

        x = (int) (mSecondRectAndCenter[0] * scaleFactor + 0.5f);
        y = (int) (mSecondRectAndCenter[1] * scaleFactor + 0.5f);
        w = (int) ((mSecondRectAndCenter[2] - mSecondRectAndCenter[0]) * scaleFactor + 0.5f);
        h = (int) ((mSecondRectAndCenter[3] - mSecondRectAndCenter[1]) * scaleFactor + 0.5f);
        if (y + h > handsBmp.getHeight()) {
            Log.d(TAG, "WARNING! hands bitmap for theme " + getThemeId() + " has wrong coords for second hand, cutting!");
            h = handsBmp.getHeight() - y;
        }
        w = Math.min(w, handsBmp.getWidth() - x);
        outBitmaps[3] = Bitmap.createBitmap(handsBmp, x, y, w, h);

        int xCenter, yCenter;
        // Pivots are scaled with the same rounding as the rectangles; AnalogClockTheme rotates
        // each hand bitmap about its pivot.
        xCenter = (int) (mHourRectAndCenter[4] * scaleFactor + 0.5f);
        yCenter = (int) (mHourRectAndCenter[5] * scaleFactor + 0.5f);
        outCenters[0] = new Point(xCenter, yCenter);
        xCenter = (int) (mMinuteRectAndCenter[4] * scaleFactor + 0.5f);
        yCenter = (int) (mMinuteRectAndCenter[5] * scaleFactor + 0.5f);
        outCenters[1] = new Point(xCenter, yCenter);
        xCenter = (int) (mSecondRectAndCenter[4] * scaleFactor + 0.5f);
        yCenter = (int) (mSecondRectAndCenter[5] * scaleFactor + 0.5f);
        outCenters[2] = new Point(xCenter, yCenter);
    }

    @Override
    protected ArrayList<String> getRequiredCustomTags() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("hour-hand");
        list.add("minute-hand");
        list.add("second-hand");
        return list;
    }

    /**
     * These return the stored arrays themselves, so changes made through them affect later bitmap
     * creation.
     */
    public int[] getHourRectAndCenter() {
        return mHourRectAndCenter;
    }

    public int[] getMinuteRectAndCenter() {
        return mMinuteRectAndCenter;
    }

    public int[] getSecondRectAndCenter() {
        return mSecondRectAndCenter;
    }
}
