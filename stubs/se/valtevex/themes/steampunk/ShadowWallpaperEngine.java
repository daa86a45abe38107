/*
 * Stand-in for Android's wallpaper system, which attaches an engine to the service through its
 * binder and tells it whether it runs in the wallpaper picker's preview. That attach path can't
 * run under Robolectric 4.18.1 at SDK 35, so an engine has no attachment and isPreview() would
 * throw. This shadow answers isPreview() with what the start or a test sets; all else of the
 * engine is Android's own.
 */
package se.valtevex.themes.steampunk;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

    private boolean mPreview = false;

    public void setPreview(boolean preview) {
        mPreview = preview;
    }

    @Implementation
    protected boolean isPreview() {
        return mPreview;
    }
}
