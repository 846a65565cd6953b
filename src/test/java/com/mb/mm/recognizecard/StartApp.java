/*
 * Launches the app's launcher activity with one back camera and the camera permission in place,
 * fires surfaceCreated on every SurfaceView, drains the main looper, then draws each open window
 * to a PNG and prints its visible texts. The order matters. Camera and permission must exist
 * before the activity is built. Surfaces can only be created once setup has attached the view
 * tree. Idling comes last so that work posted by creation or by surface callbacks has run before
 * drawing.
 */
package com.mb.mm.recognizecard;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would, under Robolectric: a back camera, the camera permission that
 * a user granted before, the manifest's launcher activity, its preview surface created. Writes a
 * PNG of each window shown to target/screens and prints the texts shown. Run by the README's start
 * command; mvn test does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {

		// Registered as camera id 0 before the activity exists, so Camera queries made while it is
		// created find exactly one back-facing camera.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

		// If the manifest declares no launcher activity, this is null and the next line fails with
		// a NullPointerException.
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives create, start, postCreate, resume and visible, so the decor view is
		// attached and laid out before surfaces are created.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		createSurfaces(activity.getWindow().getDecorView());
		shadowOf(android.os.Looper.getMainLooper()).idle();

		List<View> windows = new ArrayList<>();
		windows.add(activity.getWindow().getDecorView());
		// Dismissed dialogs are skipped, so after window-0, which is always the activity, only
		// windows still open are drawn.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				windows.add(dialog.getWindow().getDecorView());
			}
		}
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < windows.size(); i++) {
			View window = windows.get(i);
			// createBitmap throws on a zero width or height, which a window that was never laid
			// out would have, so each side is at least 1 pixel.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File file = new File(dir, "window-" + i + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Window " + i + " (" + file + "):");
			printTexts(window);
		}
	}

	/**
	 * Creates the surface of each SurfaceView in the tree, as the system would.
	 */
	static void createSurfaces(View view) {

		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			// Only surfaceCreated is called, with the fake holder; no callback receives
			// surfaceChanged or surfaceDestroyed.
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {

		// A view that is INVISIBLE or GONE hides its whole subtree, so the walk stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and other TextView subclasses print too; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
