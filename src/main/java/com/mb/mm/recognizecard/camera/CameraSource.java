/*
 * Opens a camera with the configured facing, preview size, fps, focus and flash modes, shows its
 * preview on a surface, and feeds each NV21 preview frame to the detector on a daemon thread.
 * Every method that reads or replaces camera or frameProcessor holds cameraLock. start does
 * nothing while a camera is open, and a stop followed by start opens the camera again. Frames go
 * from the camera's buffered preview callback into FrameProcessor, which keeps only the newest
 * waiting frame and returns each array to the camera after detector.receiveFrame. release runs
 * stop before releasing the detector.
 */
package com.mb.mm.recognizecard.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.mb.mm.recognizecard.Logger;

import java.io.IOException;
import java.util.List;

/**
 * Runs the camera preview and hands its frames to the text detector, on one background thread.
 * Built with {@link CameraSourceBuilder}; started by {@link CameraSourcePreview}.
 */
public class CameraSource {

	/**
	 * Called the moment the picture is taken.
	 */
	public interface ShutterListener {

		void onShutter();
	}

	/**
	 * Called with the JPEG bytes of the picture.
	 */
	public interface PictureListener {

		void onPictureTaken(byte[] data);
	}

	private final com.google.android.gms.d.a.d detector;
	/**
	 * Guards camera and frameProcessor; start, stop, getCamera, takePicture and zoom all take it
	 * before touching them.
	 */
	private final Object cameraLock = new Object();

	private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Only a target: closestSize picks the supported size with the smallest summed width and
	 * height difference. For example, 1280x720 scores 256 + 48 = 304 against 1024x768.
	 */
	private int requestedPreviewWidth = 1024;
	private int requestedPreviewHeight = 768;
	/**
	 * fpsRange multiplies this by 1000, so 30.0 becomes 30000, the unit the camera's fps ranges
	 * use.
	 */
	private float requestedFps = 30.0f;
	/**
	 * A null mode, or one the camera does not list, leaves the camera's own setting, as decided by
	 * supports.
	 */
	private String flashMode;
	private String focusMode;

	private Camera camera;
	/**
	 * Set by createCamera on every start and kept after stop; null before the first start.
	 */
	private Camera.Size previewSize;
	/**
	 * Set by start once the preview runs and cleared by stop; it owns the two callback buffers.
	 */
	private FrameProcessor frameProcessor;

	/**
	 * Only the builder constructs instances, so every setting is in place before start.
	 */
	private CameraSource(com.google.android.gms.d.a.d detector) {

		this.detector = detector;
	}

	/**
	 * Opens the camera and starts the preview on the given surface. Does nothing while started.
	 */
	public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {

		synchronized (cameraLock) {
			// A second start while open keeps the running camera and thread, and the new surface
			// is ignored.
			if (camera != null) {
				return this;
			}
			// Throws IOException before assignment when no camera has the requested facing, so
			// camera stays null.
			camera = createCamera();
			try {
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
			} catch (IOException | RuntimeException e) {
				// Releasing and nulling the field lets a later start retry instead of returning
				// early on a half-open camera. RuntimeExceptions are wrapped, so callers only
				// catch IOException.
				camera.release();
				camera = null;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			// Must come after createCamera, because the processor sizes its buffers from
			// previewSize and registers itself as the preview callback.
			frameProcessor = new FrameProcessor(camera, previewSize.width, previewSize.height);
			Thread thread = new Thread(frameProcessor, "CameraSource frames");
			// A daemon thread, so a thread left waiting does not keep the process alive; finish is
			// what ends it.
			thread.setDaemon(true);
			thread.start();
		}
		return this;
	}

	/**
	 * Stops the preview and frees the camera; a later start opens it again.
	 */
	public void stop() {

		synchronized (cameraLock) {
			if (frameProcessor != null) {
				// The processor is finished first, so its thread stops returning buffers to a
				// camera that is about to be released.
				frameProcessor.finish();
				frameProcessor = null;
			}
			if (camera != null) {
				camera.stopPreview();
				// Detaching the callback means the released camera no longer calls the finished
				// processor.
				camera.setPreviewCallbackWithBuffer(null);
				camera.release();
				camera = null;
			}
		}
	}

	/**
	 * Stops the camera and releases the detector, which releases its processor.
	 */
	public void release() {

		// stop runs first, closing the camera and signalling the frame thread, and only then is
		// the detector released.
		stop();
		detector.release();
	}

	public Camera getCamera() {

		synchronized (cameraLock) {
			return camera;
		}
	}

	/**
	 * Not guarded by the lock; read it right after start to get the size just chosen.
	 */
	public Camera.Size getPreviewSize() {

		return previewSize;
	}

	public int getCameraFacing() {

		return facing;
	}

	/**
	 * Ignored when no camera is open. Null listeners are allowed, and no raw-data callback is
	 * requested.
	 */
	public void takePicture(final ShutterListener shutter, final PictureListener picture) {

		synchronized (cameraLock) {
			if (camera == null) {
				return;
			}
			camera.takePicture(new Camera.ShutterCallback() {

				@Override
				public void onShutter() {

					if (shutter != null) {
						shutter.onShutter();
					}
				}
			}, null, new Camera.PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {

					if (picture != null) {
						picture.onPictureTaken(data);
					}
				}
			});
		}
	}

	/**
	 * Scales the camera's zoom by the pinch factor, within 0 and the camera's maximum.
	 */
	public void zoom(float scale) {

		synchronized (cameraLock) {
			if (camera == null) {
				return;
			}
			Camera.Parameters parameters = camera.getParameters();
			if (!parameters.isZoomSupported()) {
				return;
			}
			int maxZoom = parameters.getMaxZoom();
			// A spread (scale above 1) adds scale times a tenth of maxZoom to the current zoom; a
			// pinch multiplies the current zoom by scale. With maxZoom 30, zoom 0 and scale 1.2,
			// the result is 3.6, which rounds to 4; scale 0.5 at zoom 10 gives 5.
			float zoom = scale > 1 ? parameters.getZoom() + scale * maxZoom / 10 : parameters.getZoom() * scale;
			// Clamped so the rounded value never leaves 0..maxZoom.
			parameters.setZoom(Math.max(0, Math.min(maxZoom, Math.round(zoom))));
			camera.setParameters(parameters);
		}
	}

	private Camera createCamera() throws IOException {

		int id = -1;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// The first camera with the wanted facing wins; the id < 0 test ends the loop once one is
		// found.
		for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				id = i;
			}
		}
		if (id < 0) {
			throw new IOException("No camera facing " + facing);
		}
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();

		previewSize = closestSize(parameters.getSupportedPreviewSizes());
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		// Null when the camera lists no ranges, which leaves its default range in place.
		int[] fpsRange = fpsRange(parameters.getSupportedPreviewFpsRange());
		if (fpsRange != null) {
			parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
		}
		if (supports(parameters.getSupportedFocusModes(), focusMode)) {
			parameters.setFocusMode(focusMode);
		}
		if (supports(parameters.getSupportedFlashModes(), flashMode)) {
			parameters.setFlashMode(flashMode);
		}
		// NV21 is 12 bits per pixel, which matches the buffer size FrameProcessor allocates.
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
		Logger.log("CameraSource preview " + previewSize.width + "x" + previewSize.height);
		return camera;
	}

	/**
	 * Scores each size by the sum of its absolute width and height differences. Only a strictly
	 * smaller score replaces best, so ties keep the earlier size; an empty list gives null.
	 */
	private Camera.Size closestSize(List<Camera.Size> sizes) {

		Camera.Size best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (Camera.Size size : sizes) {
			int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
			if (diff < bestDiff) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}

	/**
	 * The supported range closest around the requested fps.
	 */
	private int[] fpsRange(List<int[]> ranges) {

		if (ranges == null) {
			return null;
		}
		// For example, 30000 scores range [15000, 30000] at 15000 and [30000, 30000] at 0, so the
		// second range wins.
		int fps = (int) (requestedFps * 1000.0f);
		int[] best = null;
		int bestDiff = Integer.MAX_VALUE;
		for (int[] range : ranges) {
			int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
			if (diff < bestDiff) {
				best = range;
				bestDiff = diff;
			}
		}
		return best;
	}

	/**
	 * False for a null mode or a null list, so the caller skips the setting.
	 */
	private static boolean supports(List<String> modes, String mode) {

		return mode != null && modes != null && modes.contains(mode);
	}

	/**
	 * Hands preview frames to the detector on its own thread. A frame that comes while another is
	 * being recognized replaces the waiting one, so the newest is used; each array goes back to the
	 * camera as a callback buffer once it is done with.
	 */
	private class FrameProcessor implements Runnable, Camera.PreviewCallback {

		/**
		 * Guards active and pending between onPreviewFrame and run.
		 */
		private final Object lock = new Object();
		private final Camera frameCamera;
		private final int width;
		private final int height;
		/**
		 * Cleared by finish; after that, no array goes back to the camera.
		 */
		private boolean active = true;
		/**
		 * The newest frame not yet taken by run, or null when none is waiting.
		 */
		private byte[] pending;

		FrameProcessor(Camera camera, int width, int height) {

			frameCamera = camera;
			this.width = width;
			this.height = height;
			// Two buffers let the camera fill one while the other is being recognized. The size is
			// width*height*12/8, multiplied before dividing, so 1024x768 gives 1179648 bytes.
			for (int i = 0; i < 2; i++) {
				camera.addCallbackBuffer(new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
			}
			camera.setPreviewCallbackWithBuffer(this);
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {

			synchronized (lock) {
				// An unread older frame is dropped and its array returned at once, so the camera
				// keeps a free buffer and run only ever sees the newest frame.
				if (pending != null && active) {
					frameCamera.addCallbackBuffer(pending);
				}
				pending = data;
				lock.notifyAll();
			}
		}

		void finish() {

			synchronized (lock) {
				// The notify wakes a waiting run so it sees active false and returns.
				active = false;
				lock.notifyAll();
			}
		}

		@Override
		public void run() {

			while (true) {
				byte[] frame;
				synchronized (lock) {
					// Rechecked in a loop, because a wakeup can come with pending still null.
					while (active && pending == null) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					// A frame still pending at finish is dropped without being recognized.
					if (!active) {
						return;
					}
					frame = pending;
					pending = null;
				}
				// Runs outside the lock, so onPreviewFrame can replace pending meanwhile. A
				// RuntimeException only skips this frame, and the thread keeps going.
				try {
					detector.receiveFrame(frame, width, height);
				} catch (RuntimeException e) {
					Logger.log("Frame not recognized: " + e);
				}
				synchronized (lock) {
					// After finish the array is not handed back, since the camera may already be
					// released.
					if (active) {
						frameCamera.addCallbackBuffer(frame);
					}
				}
			}
		}
	}

	/**
	 * Writes straight into one CameraSource, and build returns that same instance each time, so
	 * setters called after build still change it.
	 */
	public static class CameraSourceBuilder {

		private final CameraSource cameraSource;

		public CameraSourceBuilder(Context context, com.google.android.gms.d.a.d detector) {

			cameraSource = new CameraSource(detector);
		}

		public CameraSourceBuilder setFacing(int facing) {

			cameraSource.facing = facing;
			return this;
		}

		public CameraSourceBuilder setRequestedPreviewSize(int width, int height) {

			cameraSource.requestedPreviewWidth = width;
			cameraSource.requestedPreviewHeight = height;
			return this;
		}

		public CameraSourceBuilder setRequestedFps(float fps) {

			cameraSource.requestedFps = fps;
			return this;
		}

		/**
		 * A null mode leaves the camera's own.
		 */
		public CameraSourceBuilder setFlashMode(String mode) {

			cameraSource.flashMode = mode;
			return this;
		}

		public CameraSourceBuilder setFocusMode(String mode) {

			cameraSource.focusMode = mode;
			return this;
		}

		public CameraSource build() {

			return cameraSource;
		}
	}
}
