/*
 * Turns the scene tags of a theme file into one ParseResults object, handling one tag per call of
 * readCustomTag. Tags at depth 2, the children of the root, describe background bounds, elements
 * and frame sets. Position and alpha tags one level deeper attach animations to the element read
 * last. Each reader returns null on success or an error message, and number-format and other
 * runtime exceptions become messages as well. Any depth-2 tag clears the current element, so
 * animation tags only count directly inside an element.
 */
package com.brilevan.sevenartlib.inscene;

import android.util.Log;

import com.brilevan.sevenartlib.BasicThemeReader;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a scene theme file: a theme file (see BasicThemeReader) whose background is either a
 * &lt;bitmap tag="background" .../&gt; or bounds only, plus scene elements and frame sets:
 * <pre>
 * &lt;background width="..." height="..."/&gt;
 * &lt;element id="1" bitmap="bitmap tag or frameset id" x="..." y="..." alpha="0..255"&gt;
 *     &lt;position fromX fromY toX toY duration startOffset repeatPeriodDuration rewindStartTime
 *             sineAmplitude sineDistance/&gt;
 *     &lt;alpha from to duration startOffset repeatPeriodDuration rewindStartTime/&gt;
 * &lt;/element&gt;
 * &lt;frameset id="..." bitmap="bitmap tag" columns="..." rows="..." frames="..." frameDuration="..."/&gt;
 * </pre>
 * Coordinates are in source pixels; the theme scales them with the background's factor.
 */
public class XmlSceneReader extends BasicThemeReader {

    private static final String TAG = "XmlSceneReader";

    /**
     * What the scene tags give. bitmapIds is in step with elements.
     */
    public static class ParseResults {
        /**
         * Set when <background> gives bounds only; addBitmapBounds has then dropped any bitmap
         * name for the background tag.
         */
        public boolean backgroundBoundsOnly;
        public final List<SceneElement> elements = new ArrayList<SceneElement>();
        /**
         * Entry i is the bitmap attribute of elements entry i, naming either a bitmap tag or a
         * frameset id.
         */
        public final List<String> bitmapIds = new ArrayList<String>();
        public final List<FrameSetProps> frameSets = new ArrayList<FrameSetProps>();

        public static class FrameSetProps {
            public String id;
            public String bitmapId;
            public int columnCount;
            public int rowCount;
            public int frameCount;
            public int frameDuration;
        }
    }

    /**
     * XmlPullParser gives the root start tag depth 1, so its direct children are at depth 2.
     */
    private static final int TOP_LEVEL_DEPTH = 2;

    private final ParseResults mResults = new ParseResults();
    // the element that <position> and <alpha> children belong to
    private SceneElement mCurrentElement;

    public ParseResults getElements() {
        return mResults;
    }

    @Override
    protected String readCustomTag(XmlPullParser xml) {
        String tag = xml.getName();
        int depth = xml.getDepth();
        try {
            if (depth == TOP_LEVEL_DEPTH) {
                // Cleared for every depth-2 tag, unknown ones included, so a later <position> or
                // <alpha> is not attached to an element that has already ended.
                mCurrentElement = null;
                if (tag.equals("background")) {
                    return readBackground(xml);
                } else if (tag.equals("element")) {
                    return readElement(xml);
                } else if (tag.equals("frameset")) {
                    return readFrameSet(xml);
                }
            } else if (depth == TOP_LEVEL_DEPTH + 1 && mCurrentElement != null) {
                if (tag.equals("position")) {
                    return readPosition(xml);
                } else if (tag.equals("alpha")) {
                    return readAlpha(xml);
                }
            }
        } catch (NumberFormatException e) {
            // This catch must come before the RuntimeException one, since NumberFormatException is
            // a subclass of it.
            return "<" + tag + "> has a bad number: " + e.getMessage();
        } catch (RuntimeException e) {
            // e.g. animation durations that SceneElement refuses
            return "<" + tag + "> " + e.getMessage();
        }
        // Unknown tags, and animation tags outside an element, are skipped without an error.
        Log.d(TAG, "ignoring tag <" + tag + ">");
        return null;
    }

    private String readBackground(XmlPullParser xml) {
        int width = getInt(xml, "width", 0);
        int height = getInt(xml, "height", 0);
        // A missing width or height defaults to 0 and is refused here.
        if (width <= 0 || height <= 0) {
            return "<background> needs a positive width and height";
        }
        addBitmapBounds("background", width, height);
        mResults.backgroundBoundsOnly = true;
        return null;
    }

    private String readElement(XmlPullParser xml) {
        String id = xml.getAttributeValue(null, "id");
        String bitmap = xml.getAttributeValue(null, "bitmap");
        // An id that is not an integer fails in parseInt below and comes back as a bad-number
        // message.
        if (id == null || bitmap == null || bitmap.length() == 0) {
            return "<element> needs id and bitmap";
        }
        SceneElement element = new SceneElement(Integer.parseInt(id));
        element.setInitialX(getFloat(xml, "x", 0));
        element.setInitialY(getFloat(xml, "y", 0));
        String alpha = xml.getAttributeValue(null, "alpha");
        if (alpha != null) {
            element.setInitialAlpha(Integer.parseInt(alpha));
        }
        // Both lists grow together only after every attribute has parsed, so a bad number leaves
        // them in step.
        mResults.elements.add(element);
        mResults.bitmapIds.add(bitmap);
        mCurrentElement = element;
        return null;
    }

    private String readFrameSet(XmlPullParser xml) {
        ParseResults.FrameSetProps props = new ParseResults.FrameSetProps();
        props.id = xml.getAttributeValue(null, "id");
        props.bitmapId = xml.getAttributeValue(null, "bitmap");
        props.columnCount = getInt(xml, "columns", 1);
        props.rowCount = getInt(xml, "rows", 1);
        // The frame count defaults to the full grid: 4 columns and 2 rows give 8.
        props.frameCount = getInt(xml, "frames", props.columnCount * props.rowCount);
        props.frameDuration = getInt(xml, "frameDuration", 0);
        if (props.id == null || props.bitmapId == null) {
            return "<frameset> needs id and bitmap";
        }
        // With a 4x2 grid, 6 frames pass, leaving two cells unused, and 9 frames are refused.
        if (props.columnCount <= 0 || props.rowCount <= 0 || props.frameCount <= 0
                || props.frameCount > props.columnCount * props.rowCount) {
            return "<frameset> " + props.id + " has bad columns/rows/frames";
        }
        if (props.frameDuration <= 0) {
            return "<frameset> " + props.id + " needs a positive frameDuration";
        }
        mResults.frameSets.add(props);
        return null;
    }

    private String readPosition(XmlPullParser xml) {
        SceneElement.LinearAnimation animation = new SceneElement.LinearAnimation();
        // Two values per step, x and y.
        animation.setEffectiveValuesCount(2);
        // On a timing error the new animation is dropped before it reaches the element.
        String error = readTiming(xml, animation);
        if (error != null) {
            return error;
        }
        float[] from = {getFloat(xml, "fromX", 0), getFloat(xml, "fromY", 0)};
        float[] to = {getFloat(xml, "toX", 0), getFloat(xml, "toY", 0)};
        animation.setValuesRange(from, to);
        float sineDistance = getFloat(xml, "sineDistance", 0);
        // The sine wave is set only for a nonzero sineDistance; sineAmplitude is read as an
        // integer and defaults to 0.
        if (sineDistance != 0) {
            animation.setSineWaveParams(getInt(xml, "sineAmplitude", 0), sineDistance);
        }
        // a second <position> plays after the first
        mCurrentElement.setPositionAnimation(animation, true);
        return null;
    }

    private String readAlpha(XmlPullParser xml) {
        SceneElement.LinearAnimation animation = new SceneElement.LinearAnimation();
        // A single value, the alpha.
        animation.setEffectiveValuesCount(1);
        String error = readTiming(xml, animation);
        if (error != null) {
            return error;
        }
        // A missing from or to defaults to 255, the top of the documented 0..255 alpha range.
        animation.setValuesRange(new float[]{getFloat(xml, "from", 255)}, new float[]{getFloat(xml, "to", 255)});
        mCurrentElement.setAlphaAnimation(animation);
        return null;
    }

    // properties must be set before the values range, which needs the duration
    private static String readTiming(XmlPullParser xml, SceneElement.Animation animation) {
        int duration = getInt(xml, "duration", 0);
        if (duration <= 0) {
            return "<" + xml.getName() + "> needs a positive duration";
        }
        animation.setProperties(getInt(xml, "startOffset", 0), duration,
                getInt(xml, "repeatPeriodDuration", 0), getInt(xml, "rewindStartTime", 0));
        return null;
    }

    private static int getInt(XmlPullParser xml, String name, int defValue) {
        String value = xml.getAttributeValue(null, name);
        // Values are trimmed first, so " 12 " reads as 12; an empty value throws
        // NumberFormatException.
        return value != null ? Integer.parseInt(value.trim()) : defValue;
    }

    private static float getFloat(XmlPullParser xml, String name, float defValue) {
        String value = xml.getAttributeValue(null, name);
        return value != null ? Float.parseFloat(value.trim()) : defValue;
    }
}
