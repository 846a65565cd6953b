package com.mb.mm.recognizecard.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view which renders a series of custom graphics to be overlayed on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects and clear them, triggering
 * the appropriate drawing and invalidation within the view.<p>
 * <p>
 * Supports scaling and mirroring of the graphics relative the camera's preview properties.  The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored in the case of the front-facing camera.<p>
 * <p>
 * Associated {@link Graphic} items should use the following methods to convert to view coordinates
 * for the graphics that are drawn:
 * <p>
 * <ol>
 * <li>{@link Graphic#scaleXValue(float)} and {@link Graphic#scaleYValue(float)} adjust the size of
 * the supplied value from the preview scale to the view scale.</li>
 * <li>{@link Graphic#translateX(float)} and {@link Graphic#translateY(float)} adjust the
 * coordinate from the preview's coordinate system to the view
 * coordinate system.</li>
 * </ol>
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    /**
     * Guards the graphics set and the preview fields. Graphics may be added or cleared from
     * another thread while onDraw runs on the UI thread.
     */
    private final Object lock = new Object();
    private int previewWidth;
    private float scaleX = 1.0f;
    private int previewHeight;
    private float scaleY = 1.0f;
    // The front-facing camera is mirrored horizontally.
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * As a HashSet, adding the same graphic twice keeps one copy, and the order of drawing and
     * hit-testing is unspecified.
     */
    private Set<T> graphics = new HashSet<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the item at the specified coordinates. If no graphic is found at the provided
     * coordinates, it returns {@code null}.
     */

    public T findGraphicAt(float x, float y) {
        synchronized (lock) {
            int[] location = new int[2];
            // Converts screen coordinates to view coordinates. A touch at (500, 800) on a view
            // placed at (0, 200) is tested as (500, 600). The first hit in set order wins.
            getLocationOnScreen(location);
            for (T item : graphics) {
                if (item.contains(x - location[0], y - location[1])) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate is called outside the lock and works from any thread.
        postInvalidate();
    }

    /**
     * Sets the camera attributes for size and facing direction, which informs how to transform
     * image coordinates later.
     */
    public void setPreviewSize(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    /**
     * Adds a graphic to the overlay.
     */
    public void addGraphic(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Draws the overlay with its associated graphic objects.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            // Update scale
            if ((previewWidth != 0) && (previewHeight != 0)) {
                // The scale is refreshed only here, so calls made outside draw use the previous
                // frame's value. For example, a canvas 1080 wide over a 720 preview gives 1.5.
                scaleX = (float) canvas.getWidth() / previewWidth;
                scaleY = (float) canvas.getHeight() / previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }

    }

    /**
     * Base class for graphically visual elements associated with an instance in a
     * {@link GraphicOverlay} to associate an object with an overlay.
     * <p>
     * Graphics can be drawn simply with the help of {@link Graphic#translateX(float)} and
     * {@link Graphic#translateY(float)} which will map from the preview's coordinates to
     * the overlay view's coordinates.  Additionally, {@link Graphic#update()} should be called
     * for each graphic whenever the graphic is changed to prompt the overlay view to re-draw itself
     * with the newly updated graphic instance.
     */
    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas.
         */
        public abstract void draw(Canvas canvas);

        /**
         * Check if a point in the view coordinates collide with the edges of a graphic
         * <p/>
         *
         * @param x The x mapping of the view coordinate
         * @param y The y mapping of the view coordinate
         * @return true if x and y is inside the graphic object.
         */
        public abstract boolean contains(float x, float y);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view
         * scale.
         */
        public float scaleXValue(float horizontal) {
            // Meant to be called from draw(), which runs while onDraw holds the lock and after the
            // scale is refreshed.
            return horizontal * overlay.scaleX;
        }

        /**
         * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
         */
        public float scaleYValue(float vertical) {
            return vertical * overlay.scaleY;
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateX(float x) {
            // Front camera mirroring. With width 1080 and scale 1.5, x = 100 maps to 1080 - 150 =
            // 930.
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - scaleXValue(x);
            } else {
                return scaleXValue(x);
            }
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
         * system.
         */
        public float translateY(float y) {
            return scaleYValue(y);
        }


        /**
         * Redraw the overlay, as this graphic has been modified.
         */
        public void update() {
            // Redraws the whole overlay, not just this graphic, and may be called from any thread.
            overlay.postInvalidate();
        }
    }
}
