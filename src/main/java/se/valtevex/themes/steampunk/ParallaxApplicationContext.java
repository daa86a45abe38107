/*
 * Application subclass that lazily creates one shared BitmapManager, budgeted at half of the
 * maximum heap.
 */
package se.valtevex.themes.steampunk;

import android.app.Application;

public class ParallaxApplicationContext extends Application {

    private BitmapManager mBitmapManager = null;

    public BitmapManager getBitmapManager() {
        if (mBitmapManager == null) {
            mBitmapManager = new BitmapManager(this, 0.5);
        }
        return mBitmapManager;
    }
}
