/*
 * Reads a compiled parallax XML resource into scene settings and two lists of sprites: one list is
 * shown while bitmaps load and the other holds the full scene. parse drives a small
 * recursive-descent reader. readParallax reads the root's attributes and walks its children,
 * passing each sprite element to readSprite and skipping anything else whole. Lengths are
 * multiplied by one density factor fixed in the constructor, so XML values are in
 * density-independent units. Results build up in fields and are read through getters after parse
 * returns true; the sprite lists are never cleared, so each parse appends to them.
 */
package se.valtevex.themes.steampunk;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an XML file containing a parallax definition.
 */
public class ParallaxParser {

    private static final String TAG = "ParallaxParser";
    private static final boolean DEBUG = false;

    private final Context mContext;

    private float mDensity;
    private float mWidth = 0;
    private float mHeight = 0;
    /**
     * Used only when the root omits backgroundColor; readParallax sets this on every parse.
     */
    private int mBackgroundColor = Color.BLACK;
    private boolean mManualDrawingOrder = false;
    private boolean mRetainResources = false;
    /**
     * Sprites with preloadSprite false go to mSprites and those with true go to mPreloadSprites,
     * each in document order.
     */
    private List<Sprite> mSprites = new ArrayList<Sprite>();
    private List<Sprite> mPreloadSprites = new ArrayList<Sprite>();

    public ParallaxParser(Context context, boolean tablet) {
        // The application context is stored and used for resource and animation loading, so the
        // parser keeps no reference to the caller's own context.
        mContext = context.getApplicationContext();
        // Tablets use a fixed factor of 3 instead of the device density, so a width of 100 becomes
        // 300 pixels on any tablet screen.
        if(tablet) {
            mDensity = 3.0f;
        } else {
            DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
            mDensity = displayMetrics.density;
        }
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public boolean getManualDrawingOrder() {
        return mManualDrawingOrder;
    }

    public boolean getRetainResources() {
        return mRetainResources;
    }

    /**
     * Returns the list itself, not a copy, so a caller that sorts or changes it changes the
     * parser's state too.
     */
    public List<Sprite> getSprites() {
        return mSprites;
    }

    public List<Sprite> getPreloadSprites() {
        return mPreloadSprites;
    }

    /**
     * Begins parsing the XML file with the given resource ID. This method
     * returns only when the method has finished parsing the entire file.
     *
     * @param xmlResId The resource ID of the XML file to parse.
     * @return True if successful. False if an error occurred.
     */
    public boolean parse(int xmlResId) {
        XmlResourceParser xml = mContext.getResources().getXml(xmlResId);
        try {
            // The two advances from the document start are expected to land on the parallax start
            // tag; if they do not, the require in readParallax throws and parse returns false.
            xml.next();
            xml.next();
            readParallax(xml);
            return true;
        } catch (XmlPullParserException e) {
            // Every format error ends here with the current line number logged, including the
            // explicit ones thrown by readParallax and readSprite; sprites read before the error
            // stay in the lists.
            Log.e(TAG, "Failed to parse XML at line " + xml.getLineNumber(), e);
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse XML", e);
        } finally {
            // Closing in finally releases the resource parser on success and on both failure
            // paths.
            xml.close();
        }
        return false;
    }

    private void readParallax(XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "parallax");

        // Both sizes are scaled to pixels; for example, width 360 at density 2 gives 720. A
        // missing attribute reads as 0 and is rejected below.
        mWidth = getFloatAttribute(parser, "width", 0) * mDensity;
        mHeight = getFloatAttribute(parser, "height", 0) * mDensity;
        if (mWidth <= 0 || mHeight <= 0) {
            throw new XmlPullParserException(
                    "width and height must be provided and have positive values.");
        }

        mBackgroundColor = parser.getAttributeIntValue(null, "backgroundColor", Color.BLACK);

        // Both flags default to false when absent; they are only stored here and are acted on by
        // callers.
        mManualDrawingOrder = parser.getAttributeBooleanValue(null, "manualDrawingOrder", false);

        mRetainResources = parser.getAttributeBooleanValue(null, "retainResources", false);

        // Loops until the parallax end tag. Each child is fully consumed by readSprite or skip, so
        // the next END_TAG seen at this level belongs to the root. Text and other events between
        // children are passed over.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("sprite")) {
                readSprite(parser);
            } else {
                skip(parser);
            }
        }
    }

    private void readSprite(XmlResourceParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "sprite");

        // Get attributes.
        int src = parser.getAttributeResourceValue(null, "src", 0);
        // Position and depth are scaled by density; the repeat counts below are plain multipliers
        // and are not scaled.
        float x = getFloatAttribute(parser, "x", 0) * mDensity;
        float y = getFloatAttribute(parser, "y", 0) * mDensity;
        // NaN marks an absent z. NaN times the density stays NaN, so the check further down still
        // detects it.
        float z = getFloatAttribute(parser, "z", Float.NaN) * mDensity;
        float topZ = getFloatAttribute(parser, "topZ", 0) * mDensity;
        float bottomZ = getFloatAttribute(parser, "bottomZ", 0) * mDensity;
        float repeatX = getFloatAttribute(parser, "repeatX", 1f);
        float repeatY = getFloatAttribute(parser, "repeatY", 1f);
        boolean preloadSprite = parser.getAttributeBooleanValue(null, "preloadSprite", false);
        int color = parser.getAttributeIntValue(null, "color", Color.WHITE);
        int onOffsetChangingResId = parser.getAttributeResourceValue(null, "onOffsetChanging", 0);

        // A missing src reads as resource ID 0 and is rejected, because such a sprite would have
        // no image.
        if (src == 0) {
            throw new XmlPullParserException(
                    "src attribute must be provided in sprite tag and cannot be null.");
        }

        // Set values in the sprite.
        Sprite sprite = new Sprite();
        sprite.setResId(src);
        sprite.setPosition(x, y);
        sprite.setRepeat(repeatX, repeatY);
        sprite.setColor(color);
        sprite.setDensity(mDensity);
        // The animation is loaded only when the attribute names a resource; otherwise the sprite
        // has none.
        if (onOffsetChangingResId != 0) {
            Animation animation = AnimationUtils.loadAnimation(mContext, onOffsetChangingResId);
            sprite.setOnOffsetChangingAnimation(animation);
        }
        // A single z takes precedence over a range: topZ and bottomZ are used only when z is
        // absent, and each defaults to 0.
        if (Float.isNaN(z)) {
            sprite.setBottomZ(bottomZ);
            sprite.setTopZ(topZ);
        } else {
            sprite.setZ(z);
        }

        // Add sprite to correct list.
        if(preloadSprite) {
            mPreloadSprites.add(sprite);
        } else {
            mSprites.add(sprite);
        }

        // A sprite must be an empty element. The very next event has to be its end tag, so any
        // child element or text makes require throw.
        parser.next();
        parser.require(XmlPullParser.END_TAG, null, "sprite");
    }

    /**
     * Attempts to read a numeric attribute. If the attribute can be read as an
     * integer, the integer is converted to a float and returned. Otherwise an
     * attempt is made to read it as a float.
     *
     * @param parser XML parser that should read the attribute.
     * @param name The name of the attribute.
     * @param defValue Default value that should be used on failure.
     * @return The read value.
     */
    private float getFloatAttribute(XmlResourceParser parser, String name, float defValue) {
        // Reading the integer twice with different defaults separates a real integer from a failed
        // read, because only a value taken from the attribute can come back the same both times.
        // For x="12" both calls return 12, so 12.0 is returned. For a missing attribute they
        // return 0 and 1, so the float read runs and yields defValue.
        int intValue = parser.getAttributeIntValue(null, name, 0);
        float value = defValue;
        if (intValue == parser.getAttributeIntValue(null, name, 1)) {
            value = intValue;
        } else {
            try {
                // Reached for non-integer values and for absent attributes; if this read throws,
                // defValue is left in place.
                value = parser.getAttributeFloatValue(null, name, defValue);
            } catch (RuntimeException e) {
                // Not float or int, parsing failed.
            }
        }
        return value;
    }

    /**
     * Consumes the current element and everything inside it. Depth starts at 1 at its start tag
     * and reaches 0 at the matching end tag, so the caller's loop resumes at the next sibling.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            // Must be called while positioned on a start tag; otherwise the depth count would not
            // match the element.
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
