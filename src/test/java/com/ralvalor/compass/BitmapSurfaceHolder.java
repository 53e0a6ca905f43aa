package com.ralvalor.compass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Does the host's part for a SurfaceView in tests: lockCanvas() draws into a Bitmap, and the first
 * and the last posted frames are kept. Robolectric's own SurfaceView holder returns null from getSurface() and
 * lockCanvas(); under GraphicsMode NATIVE a Surface without a native object is not valid, so this one
 * says it is.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    public final Bitmap bitmap;
    public volatile Bitmap firstFrame;
    public volatile Bitmap lastFrame;
    public volatile int posted;
    private final Surface surface = new Surface(new SurfaceTexture(0)) {
        @Override
        public boolean isValid() {
            return true;
        }
    };

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override public Surface getSurface() { return surface; }
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) {
        lastFrame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (posted == 0) {
            firstFrame = lastFrame;
        }
        posted++;
    }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public boolean isCreating() { return false; }
    @Override public void addCallback(Callback callback) {}
    @Override public void removeCallback(Callback callback) {}
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
}
