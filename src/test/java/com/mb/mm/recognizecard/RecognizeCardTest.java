/*
 * Drives RecognizeCard end to end under Robolectric. Each test launches it through setup and
 * creates the preview surfaces, then draws text into NV21 frames and pushes them through the
 * shadow camera, so the real frame path produces a ResultDialog. Helpers find showing dialogs,
 * pick rows in the type chooser, build pinch and back-key events, and skip permission-request
 * intents when reading started activities. The tests cover camera and call permissions,
 * remembering the card type across launches, each result-dialog button, flash, zoom, tap-to-speak,
 * the double back press, ads once the stored count is 3, and locale reset.
 */
package com.mb.mm.recognizecard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.mb.mm.recognizecard.camera.CameraSource;
import com.mb.mm.recognizecard.camera.GraphicOverlay;
import com.mb.mm.recognizecard.dialog.ResultDialog;
import com.mb.mm.recognizecard.dialog.TypeInputDialog;
import com.mb.mm.recognizecard.model.CardType;
import com.mb.mm.recognizecard.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs, run through RecognizeCard as its manifest starts it, with a back camera
 * registered and the preview surface created as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecognizeCardTest {

	/**
	 * Thirteen digits, the Viettel length; it equals the frame text "1234 5678 9012 3" with its
	 * spaces removed.
	 */
	private static final String NUMBER = "1234567890123";

	private Application application;
	private ActivityController<RecognizeCard> controller;

	@Before
	public void setUp() {

		application = RuntimeEnvironment.getApplication();
		// Camera 0 facing back is what createCamera searches for; without it, start fails with
		// IOException.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	private RecognizeCard start(boolean cameraGranted) {

		// Granting happens before setup, so the first lifecycle pass already has the permission;
		// otherwise the tests expect a request with code 3.
		if (cameraGranted) {
			shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
		}
		controller = Robolectric.buildActivity(RecognizeCard.class).setup();
		// The camera starts only once the preview's surface exists, as
		// CameraSourcePreview.startIfReady requires.
		StartApp.createSurfaces(controller.get().findViewById(R.id.preview));
		// Runs the work that lifecycle and surface callbacks posted to the main looper before the
		// test looks at it.
		idle();
		return controller.get();
	}

	private static void idle() {

		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Camera camera(Activity activity) {

		// Read by reflection from the activity's private field. It is null when there is no source
		// or after stop closed the camera.
		CameraSource cameraSource = ReflectionHelpers.getField(activity, "cameraSource");
		return cameraSource == null ? null : cameraSource.getCamera();
	}

	/**
	 * The newest showing dialog of that class, or null.
	 */
	private static <T extends Dialog> T shown(Class<T> type) {

		// found is overwritten on each match, so the last showing match in the list is returned.
		T found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (type.isInstance(dialog) && dialog.isShowing()) {
				found = type.cast(dialog);
			}
		}
		return found;
	}

	/**
	 * Picks a card type in the chooser dialog that is showing.
	 */
	private static void choose(String title) {

		Dialog dialog = shown(TypeInputDialog.class);
		ListView list = dialog.findViewById(R.id.lst_type_input);
		// The list builds its rows only during layout, so it is measured and laid out before the
		// rows are searched.
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 600, list.getMeasuredHeight());
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = (TextView) list.getChildAt(i);
			if (row.getText().toString().equals(title)) {
				row.performClick();
				idle();
				return;
			}
		}
		// Fails when no row text equals the title exactly.
		throw new AssertionError("no row " + title);
	}

	/**
	 * An NV21 preview frame of the camera's preview size showing the text in black on white.
	 */
	private static byte[] frame(Camera camera, String text) {

		// Uses the size createCamera chose, so the array length matches the width and height
		// FrameProcessor passes to the detector.
		Camera.Size size = camera.getParameters().getPreviewSize();
		Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		// The text is a tenth of the frame height tall, starts a tenth in from the left, and sits
		// on a baseline at half height.
		paint.setTextSize(size.height / 10f);
		paint.setAntiAlias(true);
		canvas.drawText(text, size.width / 10f, size.height / 2f, paint);
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int pixel = bitmap.getPixel(x, y);
				// Luma from the standard 299/587/114 weights in thousandths: white gives 255 and
				// black gives 0.
				nv21[y * size.width + x] = (byte) ((Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000);
			}
		}
		// The chroma half, width*height/2 bytes (393216 for 1024x768), is set to the neutral 128,
		// so the frame holds gray levels only.
		java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		return nv21;
	}

	/**
	 * Hands a frame showing the card number to the camera's preview callback and waits until the
	 * result dialog shows.
	 */
	private static ResultDialog scan(Activity activity, String text) throws InterruptedException {

		Camera camera = camera(activity);
		// The shadow camera calls FrameProcessor, which recognizes the frame on its own thread, so
		// the looper is polled for up to 30 seconds rather than idled once.
		shadowOf(camera).invokePreviewCallback(frame(camera, text));
		long end = System.nanoTime() + 30_000_000_000L;
		while (System.nanoTime() < end) {
			idle();
			if (shown(ResultDialog.class) != null) {
				return shown(ResultDialog.class);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no result dialog");
	}

	@Test
	public void startShowsCameraScreenAndChooser() {

		RecognizeCard activity = start(true);

		assertEquals("Other card", ((TextView) activity.findViewById(R.id.tv_type_input)).getText().toString());
		assertNotNull(activity.findViewById(R.id.btn_turn_on_off));
		assertNotNull(activity.findViewById(R.id.graphicOverlay));
		// A running preview shows that the surface path started the camera.
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		Dialog chooser = shown(TypeInputDialog.class);
		// Five rows, one for each CardType.
		assertEquals(5, ((ListView) chooser.findViewById(R.id.lst_type_input)).getAdapter().getCount());
	}

	@Test
	public void scanShowsResultDialogWithTheNumber() throws Exception {

		RecognizeCard activity = start(true);

		ResultDialog dialog = scanViettel(activity);

		assertEquals("Card type: Viettel", ((TextView) dialog.findViewById(R.id.tv_type_card)).getText().toString());
		assertEquals("Card number: " + NUMBER, ((TextView) dialog.findViewById(R.id.tv_card)).getText().toString());
		// Once the result shows, the activity has no open camera.
		assertNull(camera(activity));
	}

	@Test
	public void cameraPermissionIsAskedWithRationaleWhenDue() {

		// With a rationale due, the activity shows a snackbar instead of asking, and the
		// snackbar's button then asks with code 3.
		shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		RecognizeCard activity = start(false);

		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(camera(activity));
		View snackbar = find(activity.getWindow().getDecorView(), android.support.design.widget.Snackbar.SnackbarLayout.class);
		assertNotNull(snackbar);
		find(snackbar, android.widget.Button.class).performClick();
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void cameraPermissionGrantedBuildsCameraDeniedClosesApp() {

		// Without the permission, the activity asks at once with code 3 and shows no chooser yet.
		RecognizeCard activity = start(false);
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(shown(TypeInputDialog.class));

		shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
		// Pause and resume follow the grant, as after the system's permission prompt; then the
		// camera runs and the chooser shows.
		activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
		controller.pause().resume();
		idle();
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		assertNotNull(shown(TypeInputDialog.class));

		// A denial shows an alert whose positive button finishes the activity.
		activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog denied = shown(AlertDialog.class);
		assertEquals(application.getString(R.string.no_camera_permission), shadowOf(denied).getMessage().toString());
		denied.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void choosingTypeStoresItAndRememberSkipsChooserNextStart() throws Exception {

		RecognizeCard activity = start(true);
		choose("Vina");
		TextView label = activity.findViewById(R.id.tv_type_input);
		assertEquals("Vina", label.getText().toString());
		// Choosing a type stores its id, here Vina's 2.
		assertEquals(CardType.TYPE_INPUT_VINA.getId(), new PreferenceStore(activity).getInt("fuck_you_1"));

		label.performClick();
		TypeInputDialog chooser = shown(TypeInputDialog.class);
		assertNotNull(chooser);
		// Ticking remember before choosing makes the next launch skip the chooser and use
		// MobiFone.
		chooser.findViewById(R.id.cb_remember_type_input).performClick();
		choose("MobiFone");
		controller.pause().stop().destroy();

		// Clears the first activity's dialogs, so shown only finds those of the new one.
		ShadowDialog.reset();
		RecognizeCard next = start(true);
		assertNull(shown(TypeInputDialog.class));
		assertEquals("MobiFone", ((TextView) next.findViewById(R.id.tv_type_input)).getText().toString());
		// MobiFone accepts 12 digits, so this frame holds 12 instead of Viettel's 13.
		assertEquals("Card number: 123456789012", ((TextView) scan(next, "1234 5678 9012").findViewById(R.id.tv_card)).getText().toString());
	}

	@Test
	public void rescanRestartsCamera() throws Exception {

		RecognizeCard activity = start(true);
		scanViettel(activity).findViewById(R.id.btn_re_scan).performClick();
		idle();

		assertNull(shown(ResultDialog.class));
		assertTrue(shadowOf(camera(activity)).isPreviewing());
		// scan reads the camera again, so the frame reaches the restarted preview.
		assertEquals("Card number: " + NUMBER, ((TextView) scan(activity, "1234 5678 9012 3").findViewById(R.id.tv_card)).getText().toString());
	}

	@Test
	public void topUpCallsUssdCodeAndComingBackRescans() throws Exception {

		// With CALL_PHONE granted, top up places an ACTION_CALL at once, and the camera is closed
		// meanwhile.
		shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
		RecognizeCard activity = start(true);
		scanViettel(activity).findViewById(R.id.btn_topup).performClick();

		ShadowActivity.IntentForResult call = assertUssdStarted(activity, Intent.ACTION_CALL);
		assertNull(camera(activity));

		// Coming back from the call with a result restarts the preview.
		shadowOf(activity).receiveResult(call.intent, Activity.RESULT_OK, null);
		idle();
		assertTrue(shadowOf(camera(activity)).isPreviewing());
	}

	@Test
	public void topUpWithoutCallPermissionAsksThenRetriesOrCalls() throws Exception {

		RecognizeCard activity = start(true);
		scanViettel(activity).findViewById(R.id.btn_topup).performClick();
		// Without the permission, top up asks with code 1 and starts nothing.
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(nextStarted(activity));

		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog retry = shown(AlertDialog.class);
		assertEquals(application.getString(R.string.no_call_permission), shadowOf(retry).getMessage().toString());
		// The retry alert's positive button asks again with the same code.
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// A grant at this point places the call.
		assertUssdStarted(activity, Intent.ACTION_CALL);

		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_DENIED });
		// A later denial's negative button finishes the activity instead.
		shown(AlertDialog.class).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void copyPutsNumberOnClipboardAndRescans() throws Exception {

		RecognizeCard activity = start(true);
		scanViettel(activity).findViewById(R.id.btn_copy).performClick();
		idle();

		ClipboardManager clipboard = (ClipboardManager) application.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(NUMBER, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying shows a toast naming the number and restarts the preview.
		assertEquals("Copied " + NUMBER + " to the clipboard", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(camera(activity)).isPreviewing());
	}

	@Test
	public void editOpensUssdCodeInDialer() throws Exception {

		shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
		RecognizeCard activity = start(true);
		scanViettel(activity).findViewById(R.id.btn_topup_edit).performClick();

		// Edit starts the same USSD URI with ACTION_VIEW rather than ACTION_CALL.
		assertUssdStarted(activity, Intent.ACTION_VIEW);
	}

	@Test
	public void resultDialogShowsPictureScaledWithin200() throws Exception {

		RecognizeCard activity = start(true);
		// An 800x600 picture fitted within 200 keeps 4:3: min(200/800, 200/600) = 0.25 gives
		// 200x150.
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ResultDialog dialog = new ResultDialog(activity, 320, CardType.TYPE_INPUT_VIETTEL, jpeg.toByteArray(), NUMBER);
		dialog.show();

		ImageView image = dialog.findViewById(R.id.img_card);
		long end = System.nanoTime() + 10_000_000_000L;
		// The drawable is set only later, so the loop sleeps and idles until it appears or 10
		// seconds pass.
		while (image.getDrawable() == null && System.nanoTime() < end) {
			Thread.sleep(20);
			idle();
		}
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
		assertEquals(150, shown.getHeight());
	}

	@Test
	public void flashCheckboxTurnsTorchOnAndOff() {

		// The flash feature is switched on, so checking the box sets torch mode.
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		RecognizeCard activity = start(true);
		CheckBox flash = activity.findViewById(R.id.btn_turn_on_off);

		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera(activity).getParameters().getFlashMode());
		assertTrue(flash.isChecked());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera(activity).getParameters().getFlashMode());
		assertFalse(flash.isChecked());
	}

	@Test
	public void flashWithoutFlashShowsToast() {

		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		RecognizeCard activity = start(true);
		activity.findViewById(R.id.btn_turn_on_off).performClick();

		assertEquals(application.getString(R.string.title_confirm_not_found_flash), ShadowToast.getTextOfLatestToast());
		// Without a flash the click only toasts, and the mode stays auto.
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera(activity).getParameters().getFlashMode());
	}

	@Test
	public void tappingDrawnBlockSpeaksIt() throws Exception {

		RecognizeCard activity = start(true);
		choose("Vina");
		Camera camera = camera(activity);
		// The array is kept so the test can wait until FrameProcessor hands it back through
		// addCallbackBuffer, which happens only after detection.
		byte[] frame = frame(camera, "1234 5678 9012 3");
		shadowOf(camera).invokePreviewCallback(frame);
		long end = System.nanoTime() + 30_000_000_000L;
		while (!shadowOf(camera).getAddedCallbackBuffers().contains(frame) && System.nanoTime() < end) {
			Thread.sleep(20);
		}
		idle();
		GraphicOverlay<?> overlay = activity.findViewById(R.id.graphicOverlay);
		// Draws the overlay once with the graphics from that detection before the tap.
		overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
		int[] location = new int[2];
		overlay.getLocationOnScreen(location);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Maps a preview point to the screen: a quarter across and 47% down lands inside the drawn
		// text, which starts a tenth in and spans 40% to 50% of the height. Each coordinate is
		// scaled by overlay size over preview size.
		float x = location[0] + size.width / 4f * overlay.getWidth() / size.width;
		float y = location[1] + size.height * 0.47f * overlay.getHeight() / size.height;

		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Gives the tap handling and speech a simulated second to run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));

		assertEquals("1234 5678 9012 3", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void pinchZoomsCamera() {

		RecognizeCard activity = start(true);
		Camera camera = camera(activity);
		Camera.Parameters parameters = camera.getParameters();
		// Turns zoom on with a maximum of 30 from 0, so each zoom call with a scale s above 1 adds
		// 3*s before rounding.
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", 30);
		parameters.setZoom(0);
		camera.setParameters(parameters);

		long now = SystemClock.uptimeMillis();
		// The fingers start 100 apart, then spread to 200 and 300, so every scale step is above 1;
		// the test expects zoom 5 in the end.
		activity.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_DOWN, 1, 110, 210));
		activity.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 110, 210));
		activity.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_MOVE, 2, 60, 260));
		activity.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_MOVE, 2, 10, 310));
		activity.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10, 310));
		activity.dispatchTouchEvent(pinch(now, MotionEvent.ACTION_UP, 1, 10, 310));

		assertEquals(5, camera.getParameters().getZoom());
	}

	private static MotionEvent pinch(long downTime, int action, int pointers, float left, float right) {

		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? left : right;
			coords[i].y = 200;
		}
		// All pointers share y 200, pointer 0 at left and pointer 1 at right, so the span is right
		// minus left.
		return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void backOnceShowsToastTwiceWithinSecondAndHalfLeaves() throws InterruptedException {

		RecognizeCard activity = start(true);
		pressBack(activity);
		assertEquals(application.getString(R.string.title_confirm_back), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// The app times the presses with the wall clock.
		Thread.sleep(1600);
		pressBack(activity);
		// After 1.6 s the earlier press no longer counts, so this press only shows a second toast;
		// the next, immediate press leaves.
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	private static void pressBack(Activity activity) {

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void adsShowFromLaunchCountThree() throws Exception {

		RecognizeCard first = start(true);
		// Before the count reaches 3, the top container holds no ad.
		assertEquals(0, ((LinearLayout) first.findViewById(R.id.lout_container)).getChildCount());
		controller.pause().stop().destroy();

		// Writes the count straight to 3 for the next launch.
		new PreferenceStore(application).setInt("fuck_you_3", 3);
		RecognizeCard activity = start(true);
		assertTrue(((LinearLayout) activity.findViewById(R.id.lout_container)).getChildAt(0) instanceof AdView);

		LinearLayout bottom = scanViettel(activity).findViewById(R.id.lout_container_result);
		idle();
		// The result dialog's bottom container ends with an ad as well.
		assertTrue(bottom.getChildAt(bottom.getChildCount() - 1) instanceof AdView);
	}

	@Test
	public void playServicesErrorDialogOnResume() {

		start(true);
		// The test expects a Play services availability error alert on resume.
		AlertDialog error = shown(AlertDialog.class);
		assertNotNull(error);
		assertTrue(shadowOf(error).getMessage().toString().contains("Google Play services"));
	}

	@Test
	public void configurationChangeResetsLocale() {

		RecognizeCard activity = start(true);
		Configuration french = new Configuration(application.getResources().getConfiguration());
		french.setLocale(Locale.FRANCE);
		// The activity handles the change itself, stays the same instance, and puts the default
		// locale back on the app's resources.
		controller.configurationChange(french);

		assertTrue(activity == controller.get());
		assertEquals(Locale.getDefault(), application.getResources().getConfiguration().locale);
	}

	private static ResultDialog scanViettel(Activity activity) throws InterruptedException {

		choose("Viettel");
		return scan(activity, "1234 5678 9012 3");
	}

	/**
	 * Checks that the activity started the action on the USSD code of the number, for a result.
	 */
	private static ShadowActivity.IntentForResult assertUssdStarted(Activity activity, String action) {

		ShadowActivity.IntentForResult started = nextStarted(activity);
		assertEquals(action, started.intent.getAction());
		// The # ending the code is encoded as %23 in the tel URI; both call and edit use request
		// code 10001.
		assertEquals("tel:*100*" + NUMBER + "%23", started.intent.getDataString());
		assertEquals(10001, started.requestCode);
		return started;
	}

	/**
	 * The next activity started for a result, past the permission requests.
	 */
	private static ShadowActivity.IntentForResult nextStarted(Activity activity) {

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Permission requests are recorded as started activities too, so they are skipped.
		while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
			started = shadowOf(activity).getNextStartedActivityForResult();
		}
		return started;
	}

	/**
	 * Depth-first search that returns the first view of the type, including the starting view
	 * itself, or null.
	 */
	private static View find(View view, Class<?> type) {

		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
