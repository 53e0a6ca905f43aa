/*
 * Stands in for a SurfaceView's holder in tests, so that a draw loop renders into one reused
 * ARGB_8888 bitmap. Each lockCanvas() starts a fresh op list and returns a Canvas on that bitmap,
 * which records each text, rectangle, bitmap and line before drawing it. unlockCanvasAndPost()
 * then snapshots the bitmap and keeps that list as the newest frame, and also keeps the first
 * frame posted. Calls must pair lock then post, because a post keeps whatever list the last lock
 * created.
 */
package com.ralvalor.compass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for a SurfaceView in tests: lockCanvas() draws into a Bitmap, and the first
 * and the last posted frames are kept, as pixels and as the list of what each drew. Robolectric's
 * own SurfaceView holder returns null from getSurface() and lockCanvas(); under GraphicsMode NATIVE
 * a Surface without a native object is not valid, so this one says it is.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    /**
     * One drawing: a text (drawText, or drawTextOnPath with x, y NaN: not placed), a bitmap (at x, y,
     * or with a copy of its matrix and x, y 0), a rectangle (at its left, top) or a line (its paint,
     * at its start).
     */
    public record Op(Object what, Paint paint, float x, float y, Matrix matrix) {}

    /**
     * Every frame draws into this one bitmap and nothing clears it, so pixels a frame leaves
     * unpainted keep their earlier values.
     */
    public final Bitmap bitmap;
    /**
     * These fields are volatile because one thread posts frames while a test thread reads them.
     */
    public volatile Bitmap firstFrame;
    public volatile Bitmap lastFrame;
    /**
     * firstOps stays null until the first post, while lastOps starts as an empty list.
     */
    public volatile List<Op> firstOps, lastOps = new ArrayList<>();
    public volatile int posted;
    /**
     * Each lock replaces this list rather than clearing it, so a list already handed to firstOps
     * or lastOps never changes afterwards.
     */
    private List<Op> ops = new ArrayList<>();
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
    @Override public Canvas lockCanvas() {
        ops = new ArrayList<>();
        return new Canvas(bitmap) {
            @Override public void drawText(String t, float x, float y, Paint p) {
                ops.add(new Op(t, p, x, y, null));
                super.drawText(t, x, y, p);
            }
            @Override public void drawTextOnPath(String t, Path path, float h, float v, Paint p) {
                ops.add(new Op(t, p, Float.NaN, Float.NaN, null));
                super.drawTextOnPath(t, path, h, v, p);
            }
            @Override public void drawRect(float l, float t, float r, float b, Paint p) {
                ops.add(new Op(new RectF(l, t, r, b), p, l, t, null));
                super.drawRect(l, t, r, b, p);
            }
            @Override public void drawBitmap(Bitmap b, float x, float y, Paint p) {
                ops.add(new Op(b, p, x, y, null));
                super.drawBitmap(b, x, y, p);
            }
            @Override public void drawBitmap(Bitmap b, Matrix m, Paint p) {
                // The matrix is copied so later changes to the caller's matrix leave the record
                // alone; readers take position and angle from the copy.
                ops.add(new Op(b, p, 0, 0, new Matrix(m)));
                super.drawBitmap(b, m, p);
            }
            @Override public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
                // A line stores its Paint as what, so filters looking for a String or a Bitmap
                // skip it.
                ops.add(new Op(p, p, x1, y1, null));
                super.drawLine(x1, y1, x2, y2, p);
            }
        };
    }
    /**
     * The dirty rectangle is ignored, so every frame gets the whole bitmap.
     */
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) {
        // The copy is immutable, so the next frame drawn into bitmap cannot change it.
        lastFrame = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        lastOps = ops;
        // Only the first post sets the first-frame fields, and they share their objects with
        // lastFrame and lastOps until a second post replaces those.
        if (posted == 0) {
            firstFrame = lastFrame;
            firstOps = ops;
        }
        posted++;
    }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public boolean isCreating() { return false; }
    /**
     * Callbacks are neither stored nor called, so nothing is told of surface creation or changes
     * through this holder.
     */
    @Override public void addCallback(Callback callback) {}
    @Override public void removeCallback(Callback callback) {}
    @Override public void setType(int type) {}
    @Override public void setFixedSize(int width, int height) {}
    @Override public void setSizeFromLayout() {}
    @Override public void setFormat(int format) {}
    @Override public void setKeepScreenOn(boolean screenOn) {}
}
