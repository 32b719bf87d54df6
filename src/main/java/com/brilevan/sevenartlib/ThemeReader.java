package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * Holds what a theme file gives: the basic properties and the bitmaps named by tag. Bitmaps are
 * decoded at their source size (no density scaling) and then scaled by the factor from the scale
 * rules, so pixel coordinates in theme files scale with the same factor.
 */
public abstract class ThemeReader {
    private static final String TAG = "ThemeReader";

    /**
     * A theme file that cannot be used.
     */
    public static class ParseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ParseException(String message) {
            super(message);
        }
    }

    protected String mThemeId;
    protected String mTitle;
    protected String mDescription;
    protected String mProductId;
    protected int mVirtualPrice;

    // tag -> drawable name
    private final HashMap<String, String> mBitmapNames = new HashMap<String, String>();
    // tag -> {width, height}, for tags that give bounds only
    private final HashMap<String, int[]> mBitmapBounds = new HashMap<String, int[]>();

    /**
     * Reads the theme file with the given xml resource id.
     */
    public abstract void read(Context context, int xmlResId) throws ParseException;

    public String getThemeId() {
        return mThemeId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getProductId() {
        return mProductId;
    }

    public int getVirtualPrice() {
        return mVirtualPrice;
    }

    protected void addBitmap(String tag, String drawableName) {
        mBitmapBounds.remove(tag);
        mBitmapNames.put(tag, drawableName);
    }

    /**
     * Registers a tag that has a size but no bitmap.
     */
    protected void addBitmapBounds(String tag, int width, int height) {
        mBitmapNames.remove(tag);
        mBitmapBounds.put(tag, new int[]{width, height});
    }

    public Bitmap loadBitmap(Context context, ScaleRules scaleRules, String tag) {
        return loadBitmap(context, scaleRules, tag, null);
    }

    /**
     * Loads the bitmap of the tag scaled by the factor the rules give for its size.
     *
     * @param out if not null, out[0] receives the factor; with 3 slots out[1] and out[2] receive
     *            the scaled width and height (also for a bounds-only tag)
     * @return the bitmap, or null for an unknown tag, a bounds-only tag or a missing drawable
     */
    public Bitmap loadBitmap(Context context, ScaleRules scaleRules, String tag, float[] out) {
        if (scaleRules == null) {
            scaleRules = new ScaleRules(context.getResources());
        }
        int[] bounds = mBitmapBounds.get(tag);
        if (bounds != null) {
            float factor = scaleRules.getScaleFactor(bounds[0], bounds[1]);
            fillOut(out, factor, (int) (bounds[0] * factor + .5f), (int) (bounds[1] * factor + .5f));
            return null;
        }
        Bitmap bitmap = decodeBitmap(context, tag);
        if (bitmap == null) {
            return null;
        }
        float factor = scaleRules.getScaleFactor(bitmap.getWidth(), bitmap.getHeight());
        Bitmap scaled = scale(bitmap, factor);
        fillOut(out, factor, scaled.getWidth(), scaled.getHeight());
        return scaled;
    }

    /**
     * Loads the bitmap of the tag scaled by the given factor; null for an unknown or bounds-only
     * tag.
     */
    public Bitmap loadBitmap(Context context, float scaleFactor, String tag) {
        Bitmap bitmap = decodeBitmap(context, tag);
        return bitmap != null ? scale(bitmap, scaleFactor) : null;
    }

    private Bitmap decodeBitmap(Context context, String tag) {
        String name = mBitmapNames.get(tag);
        if (name == null) {
            Log.d(TAG, "theme " + mThemeId + " has no bitmap with tag " + tag);
            return null;
        }
        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (resId == 0) {
            Log.d(TAG, "theme " + mThemeId + ": drawable " + name + " not found");
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        if (bitmap == null) {
            Log.d(TAG, "theme " + mThemeId + ": failed to decode drawable " + name);
        }
        return bitmap;
    }

    private static Bitmap scale(Bitmap bitmap, float factor) {
        Bitmap scaled = AbstractTheme.scaleBitmap(bitmap, factor);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    private static void fillOut(float[] out, float factor, int width, int height) {
        if (out == null || out.length == 0) {
            return;
        }
        out[0] = factor;
        if (out.length >= 3) {
            out[1] = width;
            out[2] = height;
        }
    }

    /**
     * Reads a text attribute; an "@string/name" reference gives that string.
     */
    static String readText(Context context, XmlPullParser xml, String attrName) {
        String value = xml.getAttributeValue(null, attrName);
        if (value == null || !value.startsWith("@")) {
            return value;
        }
        int resId = resolveReference(context, value, "string");
        if (resId == 0) {
            throw new Resources.NotFoundException("unknown reference " + value + " in " + attrName);
        }
        return context.getString(resId);
    }

    /**
     * Resource id of a reference such as "@xml/name" or "@package:type/name" (resolved by name), or
     * "@123" (a compiled reference); 0 if unknown.
     */
    static int resolveReference(Context context, String value, String defType) {
        String ref = value.startsWith("@") ? value.substring(1) : value;
        try {
            return Integer.parseInt(ref);
        } catch (NumberFormatException e) {
            // a name, not a number
        }
        return context.getResources().getIdentifier(ref, defType, context.getPackageName());
    }
}
