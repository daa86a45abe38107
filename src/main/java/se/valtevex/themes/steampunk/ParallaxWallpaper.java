/*
 * Runs the live wallpaper service. It parses the parallax scene, loads its bitmaps through a
 * shared bitmap manager and hands one SpriteSystem to every active engine's renderer. Loading has
 * two phases: if the regular bitmaps are not cached, the preload sprites are shown first while the
 * regular batch loads, and bitmapBatchLoaded then switches to the regular sprites. Each batch
 * request carries a fresh tag object, and only completions whose tag matches mBatchTag are acted
 * on, so results of a replaced request are dropped. Engines register in mEngines and are told to
 * clean up textures and redraw whenever the sprite set changes.
 */
package se.valtevex.themes.steampunk;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for handling wallpaper images and drawing them.
 * Bitmaps are loaded within a separate {@link BitmapManager} class.
 * 
 * The overridden methods in this class handle key events to properly make
 * the wallpaper work and respond to some essential actions. These methods
 * are implemented by extending the {@link GlWallpaperService} class.
 */
public class ParallaxWallpaper extends GlWallpaperService implements BitmapManagerListener {

    private static final String TAG = "ParallaxWallpaper";
    private static final boolean DEBUG = false;
    private static final boolean TAKE_SCREENSHOT = false;

    private static final String RESOURCE_PARALLAX = "parallax";

    // These variables manage the app/service-wide states.
    private BitmapManager mBitmapCache;
    /**
     * All live engines; every bitmap or sprite change is forwarded to each of them.
     */
    private List<ParallaxEngine> mEngines = new ArrayList<ParallaxEngine>();
    /**
     * Compared in onConfigurationChanged so that the scene is parsed again only when the
     * orientation actually changes.
     */
    private int mOrientation = -1;
    private boolean mRetainResources = false;

    // Variables for the displayed wallpaper.
    private SpriteSystem mSpriteSystem = new SpriteSystem();
    /**
     * The regular and preload lists from the last successful parse; the SpriteSystem is given one
     * of these lists or an empty one.
     */
    private List<Sprite> mSprites = new ArrayList<Sprite>();
    private List<Sprite> mPreloadSprites = new ArrayList<Sprite>();

    // These variables are stored in this class instead of in the Engine.
    private boolean mTablet = false;
    private int mDrawableDensity = -1;
    private int mParallaxResId = 0;
    /**
     * Identifies the batch request in flight. It is compared with ==, so each new Object
     * supersedes every earlier request.
     */
    private Object mBatchTag = null;
    /**
     * True while the batch in flight is the preload batch; this decides what bitmapBatchLoaded
     * does next.
     */
    private boolean mPreloading = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mBitmapCache = ((ParallaxApplicationContext)getApplicationContext()).getBitmapManager();
        // The listener is registered before loadConfiguration so that completions of the batches
        // it starts are delivered.
        mBitmapCache.addListener(this);
        mOrientation = getResources().getConfiguration().orientation;
        mParallaxResId = getResources().getIdentifier(RESOURCE_PARALLAX, "xml", getPackageName());
        // Screens at least 600dp wide on their smallest side count as tablets. They get the
        // parser's fixed density and a drawable density of 480 for loading, while phones pass -1.
        mTablet = getResources().getConfiguration().smallestScreenWidthDp >= 600;
        mDrawableDensity = mTablet ? DisplayMetrics.DENSITY_XXHIGH : -1;
        loadConfiguration();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops loads this service started before it stops listening for their results.
        mBitmapCache.stopAllLoading();
        mBitmapCache.removeListener(this);

    }

    /**
     * Calls the constructor of the engine that will be used when the wallpaper
     * runs.
     */
    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new ParallaxEngine();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != mOrientation) {
            mOrientation = newConfig.orientation;
            loadConfiguration();
        }
    }

    @Override
    public void bitmapLoaded(int resId, Bitmap b, Object batchTag) {
        // Every loaded bitmap, whatever its batch, becomes a texture entry in each engine's own
        // library.
        for(ParallaxEngine engine : mEngines) engine.onBitmapLoaded(resId);
    }

    @Override
    public void bitmapBatchLoaded(SparseArray<Bitmap> bitmaps, Object batchTag, boolean canceled) {
        // Ignores canceled batches and any batch other than the current request.
        if(mBatchTag == batchTag && !canceled) {
            // The preload batch has finished: show the preload sprites, then start the regular
            // batch under a new tag.
            if(mPreloading) {
                // The preload images have been loaded.
                mSpriteSystem.setSprites(mPreloadSprites);
                mPreloading = false;

                // Start loading the regular images.
                mBatchTag = new Object();
                Set<Integer> regularResIds = getResIdsFromSprites(mSprites);
                // If loadBatch's result already covers every regular ID, the regular sprites are
                // shown at once.
                if(mBitmapCache.loadBatch(regularResIds, mBatchTag, mDrawableDensity).size()
                        == regularResIds.size()) {
                    mSpriteSystem.setSprites(mSprites);
                }
            } else {
                // The regular images has been loaded. Show them.
                mSpriteSystem.setSprites(mSprites);
            }
            // Engines clean up textures and redraw after either switch.
            for(ParallaxEngine engine : mEngines) engine.onSpritesChanged();
        }
    }

    private void loadConfiguration() {
        // Cancels any batch started for an earlier configuration before parsing again.
        mBitmapCache.stopAllLoading();
        ParallaxParser parser = new ParallaxParser(this, mTablet);
        if(parser.parse(mParallaxResId)) {
            // Scene.
            mRetainResources = parser.getRetainResources();
            mSpriteSystem.setBackgroundColor(parser.getBackgroundColor());
            mSpriteSystem.setSceneSize(parser.getWidth(), parser.getHeight());

            // Sprites.
            mSprites = parser.getSprites();
            mPreloadSprites = parser.getPreloadSprites();
            mBitmapCache.setIgnoreOrientation(mRetainResources);
            // Unless the XML asks for manual drawing order, both lists are sorted with
            // Sprite.OrderByZ; this sorts the parser's own lists in place.
            if(!parser.getManualDrawingOrder()) {
                Collections.sort(mSprites, new Sprite.OrderByZ());
                Collections.sort(mPreloadSprites, new Sprite.OrderByZ());
            }

            // Try to load from the cache.
            Set<Integer> regularResIds = getResIdsFromSprites(mSprites);
            // Three cases follow. If all regular bitmaps are cached, they are shown at once. If
            // only the preload bitmaps are cached, those are shown while the regular ones load.
            // Otherwise nothing is shown while the preload batch loads.
            if(mBitmapCache.getBatch(regularResIds).size() == regularResIds.size()) {
                mSpriteSystem.setSprites(mSprites);
                mPreloadSprites = null;  // Won't be used.
            } else {
                Set<Integer> preloadResIds = getResIdsFromSprites(mPreloadSprites);
                if(mBitmapCache.getBatch(preloadResIds).size() == preloadResIds.size()) {
                    // Preload sprites are ready to use. Start loading of regular sprites.
                    mSpriteSystem.setSprites(mPreloadSprites);
                    // mPreloading false means the next matching completion belongs to the regular
                    // batch.
                    mPreloading = false;
                    mBatchTag = new Object();
                    mBitmapCache.loadBatch(regularResIds, mBatchTag, mDrawableDensity);
                } else {
                    // Load preload sprites first.
                    mSpriteSystem.setSprites(new ArrayList<Sprite>());
                    mPreloading = true;
                    mBatchTag = new Object();
                    mBitmapCache.loadBatch(preloadResIds, mBatchTag, mDrawableDensity);
                }
            }
    
            for(ParallaxEngine engine : mEngines) engine.onSpritesChanged();
        } else {
            // A failed parse leaves an empty 1 by 1 scene on the default background.
            mRetainResources = false;
            mSpriteSystem.setBackgroundColor(Color.BLACK);
            mSpriteSystem.setSceneSize(1, 1);
            mSprites = new ArrayList<Sprite>();
            mPreloadSprites = new ArrayList<Sprite>();
            mSpriteSystem.setSprites(new ArrayList<Sprite>());
        }
    }

    /**
     * Returns a set, so a bitmap shared by several sprites is requested and counted once; the size
     * comparisons above depend on this.
     */
    private Set<Integer> getResIdsFromSprites(List<Sprite> sprites) {
        Set<Integer> resIds = new HashSet<Integer>();
        for(Sprite sprite : sprites) resIds.add(sprite.getResId());
        return resIds;
    }

    /**
     * This is an inner class that does the wallpaper drawing. It listens for
     * events that are generated by the device's operating system, such as
     * visibility, offset and redraw events.
     */
    public class ParallaxEngine extends GlWallpaperService.GlWallpaperEngine {

        private ParallaxRenderer mRenderer = null;
        /**
         * Each engine owns its own texture library, built on the service's shared bitmap manager.
         */
        private final TextureLibrary mTextureLibrary = new TextureLibrary(mBitmapCache);

        private float mXOffset = 0f;

        public ParallaxEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Registers for bitmap and sprite notifications and then draws the current sprites.
            // onSpritesChanged uses mRenderer, so getRenderer must already have set it by this
            // point.
            mEngines.add(this);
            onSpritesChanged();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mEngines.remove(this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) drawWallpaper();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset,
                    yPixelOffset);

            // In preview the offset is fixed at 0.5, the middle of the 0 to 1 range, so scrolling
            // has no effect.
            if (isPreview()) xOffset = 0.5f;
            mXOffset = xOffset;
            drawWallpaper();
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            drawWallpaper();
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
                boolean resultRequested) {
            return null;
        }

        public void onBitmapLoaded(int resId) {
            // Adds a texture entry for the new bitmap and redraws so that the bitmap appears.
            mTextureLibrary.add(new Texture(resId));
            drawWallpaper();
        }

        public void onSpritesChanged() {
            mRenderer.cleanUpTextures();
            drawWallpaper();
        }

        @Override
        public GLSurfaceView.Renderer getRenderer() {
            // Each call builds a new renderer that shares the service's SpriteSystem and this
            // engine's texture library; a later call replaces mRenderer.
            mRenderer = new ParallaxRenderer(mSpriteSystem, mTextureLibrary);
            return mRenderer;
        }

        /**
         * Draw the wallpaper on the user's wallpaper home screen.
         */
        private void drawWallpaper() {
            // Does nothing until the base engine has a surface view. The offset is passed before
            // the frame is requested, so that frame uses it.
            if (mSurfaceView != null) {
                // Do the actual drawing
                mRenderer.setXOffset(mXOffset);
                if (TAKE_SCREENSHOT) mRenderer.takeScreenshot(ParallaxWallpaper.this);
                mSurfaceView.requestRender();
            }
        }
    }
}
