/*
 * Fills the theme fields inherited from ThemeReader from one theme XML resource. The root tag's
 * attributes set the id, title, description, product id and virtual price, each bitmap tag goes to
 * addBitmap, and every other tag goes to the readCustomTag hook. Subclasses extend it through
 * readCustomTag and getRequiredCustomTags, and every required tag name must have appeared once the
 * whole file has been read. Failures surface as ParseException, and the parser is closed once it
 * is open.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads a theme file:
 * <pre>
 * &lt;theme id="..." title="..." description="..." productId="..." virtualPrice="0"&gt;
 *     &lt;bitmap tag="dial" drawable="drawable_name"/&gt;
 *     ...any other tag goes to {@link #readCustomTag(XmlPullParser)}
 * &lt;/theme&gt;
 * </pre>
 * Text attributes may be "@string/..." references.
 */
public class BasicThemeReader extends ThemeReader {
    private static final String TAG = "BasicThemeReader";
    private static final String THEME_TAG = "theme";
    private static final String BITMAP_TAG = "bitmap";

    @Override
    public void read(Context context, int xmlResId) throws ParseException {
        // Called outside the try, so a missing resource escapes as the Resources exception rather
        // than as a ParseException.
        XmlResourceParser xml = context.getResources().getXml(xmlResId);
        try {
            parse(context, xml);
        } catch (XmlPullParserException e) {
            // Parser and I/O failures can be told apart only by the message prefix.
            throw new ParseException("malformed theme file: " + e.getMessage());
        } catch (IOException e) {
            throw new ParseException("failed to read theme file: " + e.getMessage());
        } finally {
            xml.close();
        }
    }

    private void parse(Context context, XmlPullParser xml) throws XmlPullParserException, IOException, ParseException {
        // Holds only names that readCustomTag accepted; as a set, it records a repeated tag once.
        HashSet<String> customTagsFound = new HashSet<String>();
        boolean rootFound = false;
        int event = xml.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = xml.getName();
                // Only the first start tag is the root; a later theme tag is passed to
                // readCustomTag like any other tag.
                if (!rootFound) {
                    if (!THEME_TAG.equals(name)) {
                        throw new ParseException("root tag must be <theme>, found <" + name + ">");
                    }
                    readThemeAttributes(context, xml);
                    rootFound = true;
                } else if (BITMAP_TAG.equals(name)) {
                    String tag = xml.getAttributeValue(null, "tag");
                    String drawable = xml.getAttributeValue(null, "drawable");
                    // Both must be non-empty, so tag="dial" with drawable="" stops the read.
                    // mThemeId is already set here because bitmaps are handled only after the
                    // root.
                    if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(drawable)) {
                        throw new ParseException("theme " + mThemeId + ": <bitmap> needs tag and drawable");
                    }
                    addBitmap(tag, drawable);
                } else {
                    String error = readCustomTag(xml);
                    if (error != null) {
                        throw new ParseException("theme " + mThemeId + ": " + error);
                    }
                    // Reached only when readCustomTag returned null, since a rejected tag has
                    // already thrown.
                    customTagsFound.add(name);
                }
            }
            event = xml.next();
        }
        if (!rootFound) {
            throw new ParseException("no <theme> tag found");
        }
        // Checked after the whole document, so required tags may appear in any order and at any
        // depth.
        ArrayList<String> required = getRequiredCustomTags();
        if (required != null) {
            for (String tag : required) {
                if (!customTagsFound.contains(tag)) {
                    throw new ParseException("theme " + mThemeId + ": required tag <" + tag + "> missing");
                }
            }
        }
    }

    private void readThemeAttributes(Context context, XmlPullParser xml) throws ParseException {
        mThemeId = readText(context, xml, "id");
        if (TextUtils.isEmpty(mThemeId)) {
            throw new ParseException("theme id not specified");
        }
        mTitle = readText(context, xml, "title");
        mDescription = readText(context, xml, "description");
        String productId = readText(context, xml, "productId");
        // Empty is stored as null, so null alone means there is no product id.
        mProductId = TextUtils.isEmpty(productId) ? null : productId;
        String price = xml.getAttributeValue(null, "virtualPrice");
        // Without the attribute, mVirtualPrice keeps its earlier value. The text is read raw
        // rather than through readText, so a reference is not resolved here. "-5" gives -5, while
        // "1.5" stops the read.
        if (price != null) {
            try {
                mVirtualPrice = Integer.parseInt(price);
            } catch (NumberFormatException e) {
                throw new ParseException("theme " + mThemeId + ": virtualPrice is not a number: " + price);
            }
        }
        Log.d(TAG, "reading theme " + mThemeId);
    }

    /**
     * Called for every tag inside the theme other than &lt;bitmap&gt;, the parser on its start tag.
     *
     * @return an error message, or null if the tag is fine (or not of interest)
     */
    protected String readCustomTag(XmlPullParser xml) {
        // Accepts every tag, nested ones included, so extra tags are ignored unless a subclass
        // checks them.
        return null;
    }

    /**
     * Names of custom tags that must occur; null or empty if none.
     */
    protected ArrayList<String> getRequiredCustomTags() {
        // Requires nothing, so parse skips the required-tag check.
        return null;
    }
}
