/*
 * Hosts a GLSurfaceView inside a live wallpaper engine so that a renderer supplied by a subclass
 * draws onto the wallpaper surface. The engine creates the view in onCreate, pauses and resumes
 * its render thread as wallpaper visibility changes, and tears it down in onDestroy.
 */
package se.valtevex.themes.steampunk;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GlWallpaperService extends WallpaperService {
    public abstract class GlWallpaperEngine extends Engine {
        protected GlWallpaperSurfaceView mSurfaceView;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // getRenderer is called from this view's constructor, so a subclass must be able to
            // return its renderer by the time onCreate runs.
            mSurfaceView = new GlWallpaperSurfaceView(GlWallpaperService.this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mSurfaceView.onDestroy();
            mSurfaceView = null;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (mSurfaceView != null) {
                if (visible) {
                    mSurfaceView.onResume();
                } else {
                    mSurfaceView.onPause();
                }
            }
        }

        public abstract GLSurfaceView.Renderer getRenderer();

        public class GlWallpaperSurfaceView extends GLSurfaceView {
            public GlWallpaperSurfaceView(Context context) {
                super(context);
                // Uses an ES 2.0 context kept across pauses, and draws only when a render is
                // requested rather than continuously.
                setEGLContextClientVersion(2);
                setPreserveEGLContextOnPause(true);
                setRenderer(GlWallpaperEngine.this.getRenderer());
                setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }

            // render into the wallpaper engine's surface
            @Override
            public SurfaceHolder getHolder() {
                return GlWallpaperEngine.this.getSurfaceHolder();
            }

            public void onDestroy() {
                onDetachedFromWindow();
            }
        }
    }
}
