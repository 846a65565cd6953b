/*
 * Lays every child over the view group's full bounds, with the SurfaceView added first so that
 * later children such as the overlay are drawn above it. The camera starts only when a start has
 * been requested and the surface exists. start records the source and overlay and tries, and
 * surfaceCreated tries again, so either order works. After the camera starts, the overlay gets the
 * preview size and facing and is cleared.
 */
package com.mb.mm.recognizecard.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.mb.mm.recognizecard.Logger;

import java.io.IOException;

/**
 * Shows the camera preview on a SurfaceView under its other children (the graphic overlay), and
 * starts the camera as soon as that surface exists.
 */
public class CameraSourcePreview extends ViewGroup {

	private final SurfaceView surfaceView;
	/**
	 * Cleared after a successful camera start, so a surface recreated later does not start it
	 * again by itself.
	 */
	private boolean startRequested;
	/**
	 * Follows the SurfaceHolder callbacks and turns false on surfaceDestroyed.
	 */
	private boolean surfaceAvailable;
	private CameraSource cameraSource;
	private GraphicOverlay overlay;

	public CameraSourcePreview(Context context, AttributeSet attrs) {

		super(context, attrs);
		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
		addView(surfaceView);
	}

	public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {

		this.cameraSource = cameraSource;
		this.overlay = overlay;
		startRequested = true;
		startIfReady();
	}

	public void stop() {

		if (cameraSource != null) {
			cameraSource.stop();
		}
	}

	/**
	 * Drops the reference, so later stop and release calls do nothing.
	 */
	public void release() {

		if (cameraSource != null) {
			cameraSource.release();
			cameraSource = null;
		}
	}

	private void startIfReady() throws IOException {

		if (startRequested && surfaceAvailable && cameraSource != null) {
			// If this throws, startRequested stays true and the next surfaceCreated tries again.
			cameraSource.start(surfaceView.getHolder());
			startRequested = false;
			if (overlay != null) {
				// Read right after start, when createCamera has just set the size.
				Camera.Size size = cameraSource.getPreviewSize();
				overlay.setPreviewSize(size.width, size.height, cameraSource.getCameraFacing());
				overlay.clear();
			}
		}
	}

	private class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder surface) {

			surfaceAvailable = true;
			try {
				startIfReady();
			} catch (IOException e) {
				Logger.log("Could not start camera source. " + e.getMessage());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surface) {

			surfaceAvailable = false;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

		int width = right - left;
		int height = bottom - top;
		for (int i = 0; i < getChildCount(); ++i) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			// Every child fills the whole view, so the overlay covers exactly the preview area.
			child.layout(0, 0, width, height);
		}
	}
}
