/*
 * Checks ParallaxParser against the shipped parallax scene and against several broken scene
 * resources. With true as the constructor's second argument, every size and depth the asserts read
 * comes out three times the value they write. Broken scenes must make parse return false. Sprite
 * keeps its animation private, so the helper reads it by reflection.
 */
package se.valtevex.themes.steampunk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParallaxParserTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void parsesTheShippedSceneAtTheTabletDensity() {
        ParallaxParser parser = new ParallaxParser(mContext, true);
        assertTrue(parser.parse(R.xml.parallax));

        // With 720 and 640 each scaled by 3, the parsed scene is 2160 by 1920.
        assertEquals(720 * 3f, parser.getWidth(), 0);
        assertEquals(640 * 3f, parser.getHeight(), 0);
        assertEquals(0xFF1E140C, parser.getBackgroundColor());
        assertFalse(parser.getManualDrawingOrder());
        assertFalse(parser.getRetainResources());

        List<Sprite> preload = parser.getPreloadSprites();
        assertEquals(1, preload.size());
        assertEquals(R.drawable.preload_background4, preload.get(0).getResId());
        assertTrue(animation(preload.get(0)) instanceof ScaleAnimation);

        List<Sprite> sprites = parser.getSprites();
        assertEquals(31, sprites.size());
        // A topZ/bottomZ range counts as its mean; a single z as itself.
        assertEquals(R.drawable.background_tiled, sprites.get(0).getResId());
        // The first sprite's range runs from 600 to 300; its mean is 450, and times 3 that gives
        // 1350.
        assertEquals((600 + 300) / 2f * 3, sprites.get(0).getZ(), 0.001);
        assertEquals(R.drawable.cog_01, sprites.get(2).getResId());
        assertEquals(220 * 3f, sprites.get(2).getZ(), 0.001);
        assertTrue(animation(sprites.get(2)) instanceof RotateAnimation);
        assertEquals(R.drawable.foreground, sprites.get(30).getResId());
    }

    @Test
    public void rejectsBrokenScenes() {
        for (String scene : new String[] { "wrong_root", "wrong_size", "wrong_sprite_content",
                "wrong_sprite_src" }) {
            // getIdentifier looks up each broken scene by name among the xml resources; the name
            // is also the assert's message.
            int resId = mContext.getResources().getIdentifier(scene, "xml", mContext.getPackageName());
            assertFalse(scene, new ParallaxParser(mContext, false).parse(resId));
        }
    }

    private static Object animation(Sprite sprite) {
        // Sprite has no getter for its animation, so the private field is read directly.
        return ReflectionHelpers.getField(sprite, "mOnOffsetChangingAnimation");
    }
}
