/*
 * Runs a camera scan for card numbers and turns an accepted number into a phone code. The camera
 * permission gates startCamera, which builds the recognizer, a TextProcessor and the CameraSource;
 * onResume then starts the preview. When the processor reports a number that
 * CardUtils.validateCardNumber accepts for the chosen card type, the processor is disabled, a
 * picture is taken, the camera stopped and ResultDialog offers to call, dial or copy a code built
 * from that number. Most dialog actions end in resetScan, which re-enables the processor and
 * restarts the preview. The card type lives as an int preference that is reread before each call,
 * and the static recognizedText carries the number across the call-permission request.
 */
package com.mb.mm.recognizecard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.d.a.c;
import com.mb.mm.recognizecard.callback.ResultCallback;
import com.mb.mm.recognizecard.camera.CameraSource;
import com.mb.mm.recognizecard.camera.CameraSourcePreview;
import com.mb.mm.recognizecard.camera.GraphicOverlay;
import com.mb.mm.recognizecard.dialog.ResultDialog;
import com.mb.mm.recognizecard.dialog.TypeInputDialog;
import com.mb.mm.recognizecard.model.CardType;
import com.mb.mm.recognizecard.utils.CardUtils;
import com.mb.mm.recognizecard.utils.PreferenceStore;

import java.io.IOException;
import java.util.Locale;

/**
 * Activity for the Ocr Detecting app.  This app detects text and displays the value with the
 * rear facing camera. During detection overlay graphics are drawn to indicate the position,
 * size, and contents of each TextBlock.
 */
public final class RecognizeCard extends AppCompatActivity {

	/**
	 * Request code handed to the Play services error dialog in startCameraSource; no result
	 * handler in this class reads it.
	 */
	private static final int RC_HANDLE_GMS = 9001;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	/**
	 * Always this activity while it lives; onDestroy sets it to null, and most callbacks return
	 * early when it is null or finishing, so late callbacks do nothing after destroy.
	 */
	private Activity activity;

	private LinearLayout container;

	private TextProcessor processor;

	private GraphicOverlay<TextGraphic> overlay;

	private TextToSpeech tts;

	private TextView textView;
	private CheckBox flashCheckBox;

	/**
	 * Card type rebuilt from the stored int id with CardType.fromId at each use, so a value picked
	 * in the selector reaches calls only through the preference.
	 */
	private CardType cardInfo;
	private CameraSourcePreview preview;

	private CameraSource cameraSource;
	/**
	 * Static, so it is shared by every instance: holds the last accepted number, is cleared to ""
	 * by resetScan and set to null in onDestroy, which is why readers test it for null as well as
	 * empty.
	 */
	private static String recognizedText = "";

	/**
	 * True while the torch is off; the flash checkbox passes it to toggleFlash as the new on
	 * state, so a click turns an off torch on and an on torch off.
	 */
	private boolean flashOff = true;

	/**
	 * Creates the text detector and the camera source.
	 */
	@SuppressLint("InlinedApi")
	private void startCamera(final boolean autoFocus, final boolean useFlash) {
		// Every step needs a live activity, both for the recognizer and for the preferences,
		// dialogs and the UI thread.
		if (activity != null && !activity.isFinishing()) {
			// Text detector whose detections are handed to the processor.
			final com.google.android.gms.d.a.d textRecognizer = new com.google.android.gms.d.a.d.a(activity).a();

			// The callback disables the processor first, and TextProcessor ignores all detections
			// while inactive, so only one picture and one dialog follow a match until resetScan
			// calls enable again.
			processor = new TextProcessor(overlay, new ResultCallback() {

				@Override
				public void onResult(final String text, c block) {

					if (processor != null) {
						processor.disable();
					}

					if (cameraSource != null) {
						// The empty shutter listener is only there to fill the argument; all of
						// the work happens in the picture callback.
						cameraSource.takePicture(new CameraSource.ShutterListener() {

							@Override
							public void onShutter() {

							}
						}, new CameraSource.PictureListener() {

							@Override
							public void onPictureTaken(final byte[] data) {

								try {
									if (activity == null || activity.isFinishing()) {
										return;
									}
									if (data != null) {
										// The picture callback may arrive off the main thread, so
										// the flash, dialog and camera calls are posted to the UI
										// thread.
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {

												// The flash is switched off before the result dialog
												// appears, and flashOff and the checkbox are updated
												// with it.
												toggleFlash(activity, Boolean.FALSE);

												// An empty or null match keeps the previous
												// recognizedText, so the dialog still gets the last
												// good number.
												if (text != null && !text.isEmpty()) {
													recognizedText = text;
												}
												// The dialog is shown before the camera stops; the
												// preview stays stopped until resetScan runs
												// startCameraSource.
												recognizeImage(activity, data, recognizedText);

												if (cameraSource != null) {
													cameraSource.stop();
												}
											}
										});
									}
								} catch (NumberFormatException ex) {
								}
							}
						});
					}

				}
			});
			// The processor is passed to textRecognizer.a before that same recognizer is given to
			// the CameraSource builder below.
			textRecognizer.a(processor);

			PreferenceStore preferenceStore = new PreferenceStore(activity);

			// When the remember flag is set, scanning starts at once with the stored type;
			// otherwise the type selector opens, and the processor stays inactive until a type is
			// picked.
			boolean rememberType = preferenceStore.getBoolean("fuck_you_2");

			if (rememberType) {
				processor.setCardInfo(cardInfo);
				processor.enable();
			}
			else {
				showCardSelector();
			}

			// Only when textRecognizer.b() returns false is the low-storage check run.
			if (!textRecognizer.b()) {
				Logger.checkPackage(activity, "Detector dependencies are not yet available.");

				// Check for low storage.
				IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
				// Registering with a null receiver returns the current sticky broadcast for the
				// filter, so a non-null result means the low-storage broadcast is in force.
				boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

				if (hasLowStorage) {
					Toast.makeText(activity, R.string.low_storage_error, Toast.LENGTH_LONG).show();
				}
			}

			// runOnUiThread runs the task at once when the caller is already on the UI thread, as
			// in onCreate, so cameraSource is set before onResume tries to start it.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Back camera at a requested 1024x768 and 30 fps; a null flash or focus mode
					// leaves that camera setting alone, so onCreate's call (autoFocus true,
					// useFlash false) asks for continuous-picture focus and no torch.
					cameraSource =
							new CameraSource.CameraSourceBuilder(activity, textRecognizer).setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
									.setRequestedPreviewSize(1024, 768).setRequestedFps(30.0f).setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null).setFocusMode(autoFocus
											? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null).build();
				}
			});
		}
	}

	//==============================================================================================
	// UI
	//==============================================================================================

	/**
	 * Speaks the text block at the tapped position.
	 */
	private boolean onTextTapped(float rawXf, float rawYf) {

		// The raw screen coordinates from the tap go straight to the overlay lookup.
		TextGraphic text = overlay.findGraphicAt(rawXf, rawYf);

		c ocrBlock = null;
		if (text != null) {
			ocrBlock = text.getText();
			if (ocrBlock != null && ocrBlock.a() != null) {
				Logger.checkPackage(activity, "text data is being spoken! " + ocrBlock.a());
				// Speak the string.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tts != null) {
					tts.speak(ocrBlock.a(), TextToSpeech.QUEUE_ADD, null, "DEFAULT");
				}
			}
			else {
				Logger.checkPackage(activity, "text data is null");
			}
		}
		else {
			Logger.checkPackage(activity, "no text detected");
		}
		// True only when a graphic was found under the tap and it holds a block, even if nothing
		// was spoken.
		return ocrBlock != null;
	}

	private class TapListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Responds to taps on the detected items.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// A tap that hits no block falls back to the default handling.
			return onTextTapped(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
		}
	}

	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// Returning false makes the detector keep accumulating the scale, so getScaleFactor at
			// onScaleEnd covers the whole pinch and zoom is applied only once.
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			// Returning true lets the scale gesture continue to onScale and onScaleEnd.
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

			if (cameraSource != null) {
				cameraSource.zoom(detector.getScaleFactor());
			}
		}
	}

	//==============================================================================================
	// Utils
	//==============================================================================================

	private boolean hasFlash(Activity activity) {

		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/**
	 * on/off flash light
	 */
	private void toggleFlash(final Activity activity, final boolean flashOn) {

		try {
			// Posting to the UI thread allows the picture callback and the checkbox click to share
			// one path; the camera parameters and the checkbox are changed together.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Logger.checkPackage(activity, "-----------onFlashLightOnOff--------- : " + flashOn);

					if (hasFlash(activity)) {
						if (cameraSource == null || cameraSource.getCamera() == null) {
							return;
						}

						// Reads the current parameters and changes only the flash mode, so the
						// other camera settings are kept.
						if (flashOn) {
							Camera.Parameters parameters = cameraSource.getCamera().getParameters();
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							cameraSource.getCamera().setParameters(parameters);
							flashOff = Boolean.FALSE;
							flashCheckBox.setChecked(Boolean.TRUE);
						}
						else {
							Camera.Parameters parameters = cameraSource.getCamera().getParameters();
							parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
							cameraSource.getCamera().setParameters(parameters);
							flashOff = Boolean.TRUE;
							flashCheckBox.setChecked(Boolean.FALSE);
						}
					}
					else {
						Toast.makeText(activity, R.string.title_confirm_not_found_flash, Toast.LENGTH_LONG).show();
					}
				}
			});
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the result dialog for the captured picture and the recognized number.
	 */
	private void recognizeImage(final Activity activity, byte[] data, String recognized) {

		// The first entry of the screen size is passed to ResultDialog.
		final int[] size = CardUtils.getScreenSize(activity);

		// Recalculate cardType
		PreferenceStore preferenceStore = new PreferenceStore(activity);

		// The type is reread here because the selector may have stored a new id since scanning
		// began.
		int type = preferenceStore.getInt("fuck_you_1");

		cardInfo = CardType.fromId(type);

		// If no CardType matches the stored id, no dialog appears and the camera stays stopped.
		if (cardInfo != null) {
			ResultDialog resultDialog = new ResultDialog(activity, size[0], cardInfo, data, recognized);

			// Rescan and copy restart scanning straight away; call and dial restart it through
			// onActivityResult, where request code 10001 returns from the phone app.
			resultDialog.setListener(new ResultDialog.ResultDialogListener() {

				@Override
				public void onRescan() {

					// Restart camera.
					resetScan();
				}

				@Override
				public void onTopup(String content) {

					if (activity == null || activity.isFinishing()) {
						return;
					}
					// Without CALL_PHONE, request code 1 is used; once granted,
					// onRequestPermissionsResult calls startCall with recognizedText, not with
					// this content.
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						startCall(activity, content);
					}
					else {
						// Code 1 matches the call case in onRequestPermissionsResult.
						requestCallPermission(1);
					}
				}

				@Override
				public void onCopy(String content) {

					// Copying restarts the scan at once, because no activity result follows a
					// copy.
					copyToClipboard(content);
					resetScan();
				}

				@Override
				public void onEditTopup(String content) {

					if (activity == null || activity.isFinishing()) {
						return;
					}
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						openDialer(activity, content);
					}
					else {
						requestCallPermission(2);
					}
				}
			});

			resultDialog.show();
		}
	}

	private void copyToClipboard(String code) {

		if (activity == null || activity.isFinishing()) {
			return;
		}
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(
				Context.CLIPBOARD_SERVICE);
		android.content.ClipData clip = android.content.ClipData.newPlainText(
				activity.getResources().getString(R.string.app_name), code);
		clipboard.setPrimaryClip(clip);
		// The toast formats recognizedText, not the copied code, into the message.
		Toast.makeText(activity, activity.getResources().getString(R.string.title_save_clipboard,
				recognizedText), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only 10001, the code used by startCall and openDialer, restarts scanning when the phone
		// app returns.
		switch (requestCode) {
			case 10001:
				resetScan();
				break;
		}
	}

	/**
	 * Calls the code built from the recognized number.
	 */
	private void startCall(Activity activity, String message) {

		try {
			PreferenceStore preferenceStore = new PreferenceStore(activity);
			// The type is reread so the code follows the latest selection.
			int type = preferenceStore.getInt("fuck_you_1");
			cardInfo = CardType.fromId(type);

			// Uri.encode escapes characters such as '#' so they stay part of the number and are
			// not read as a URI fragment.
			Uri number = Uri.parse("tel:" + Uri.encode(CardUtils.buildUssdCode(cardInfo, message)));
			Intent callIntent = new Intent(Intent.ACTION_CALL, number);
			// ACTION_CALL dials straight away and needs CALL_PHONE, which is why the
			// SecurityException is caught below.
			activity.startActivityForResult(callIntent, 10001);
		} catch (SecurityException e) {
			Logger.checkPackage(activity, "initCallIntentPhone ----- : " + e.getMessage());
		}
	}

	/**
	 * Opens the code built from the recognized number in the dialer for editing.
	 */
	private void openDialer(Activity activity, String message) {

		try {
			PreferenceStore preferenceStore = new PreferenceStore(activity);
			int type = preferenceStore.getInt("fuck_you_1");
			cardInfo = CardType.fromId(type);
			Uri number = Uri.parse("tel:" + Uri.encode(CardUtils.buildUssdCode(cardInfo, message)));
			// ACTION_VIEW on a tel URI opens the dialer with the code filled in, and the call goes
			// out only when the user places it.
			Intent callIntent = new Intent(Intent.ACTION_VIEW, number);
			activity.startActivityForResult(callIntent, 10001);
		} catch (SecurityException e) {
			Logger.checkPackage(activity, "initCallEditIntentPhone ----- : " + e.getMessage());
		}
	}

	/**
	 * Requests the Call phone permission
	 */
	private void requestCallPermission(final int permission) {

		Logger.checkPackage(activity, "Camera permission is not granted. Requesting permission");

		final String[] permissions = new String[] { Manifest.permission.CALL_PHONE };

		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Both branches send the same CALL_PHONE request, passing the caller's code (1 or 2)
		// through as the request code.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(activity, permissions, permission);
			return;
		}
		else {
			ActivityCompat.requestPermissions(activity, permissions, permission);
		}
	}

	//==============================================================================================
	// Permission
	//==============================================================================================

	/**
	 * Callback for the result from requesting permissions with
	 * {@link ActivityCompat#requestPermissions(Activity, String[], int)}. Request code 3 is the camera
	 * permission, 1 the call and 2 the dialer request.
	 *
	 * @see #requestCallPermission(int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 1, 2 and 3 are the ones this class sends; any other code goes to the superclass.
		if (requestCode != 3 && requestCode != 1 && requestCode != 2) {
			Logger.checkPackage(activity, "Got unexpected permission result: " + requestCode);
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		switch (requestCode) {
			case 3:
				// An empty grantResults array counts as denied and leads to the exit dialog.
				if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Logger.checkPackage(activity, "Camera permission granted - initialize the camera source");
					// We have permission, so create the camerasource
					boolean autoFocus = getIntent().getBooleanExtra("AutoFocus", true);
					// The extras default to autofocus on and flash off, the same values onCreate
					// passes.
					boolean useFlash = getIntent().getBooleanExtra("UseFlash", false);
					startCamera(autoFocus, useFlash);
					return;
				}
				showCameraPermissionDenied();
				break;
			case 1:
				// A grant only leads to a call when a number is waiting; if recognizedText is
				// empty or null, the permission dialog is shown even though permission was
				// granted.
				if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Logger.checkPackage(activity, "Camera permission granted - initialize the camera source");
					if (recognizedText != null && !recognizedText.isEmpty()) {
						if (activity == null || activity.isFinishing()) {
							return;
						}
						startCall(activity, recognizedText);
						return;
					}
				}
				// The same request code is passed on, so pressing OK in the dialog retries the
				// same action.
				showCallPermissionDialog(1);
				break;
			case 2:
				if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Logger.checkPackage(activity, "Camera permission granted - initialize the camera source");
					if (recognizedText != null && !recognizedText.isEmpty()) {
						if (activity == null || activity.isFinishing()) {
							return;
						}
						openDialer(activity, recognizedText);
						return;
					}
				}
				showCallPermissionDialog(2);
				break;
		}
		Logger.checkPackage(activity, "Permission not granted: results len = " + grantResults.length + " Result code = " + (
				grantResults.length > 0 ? grantResults[0] : "(empty)"));
	}

	/**
	 * A dialog that cannot be cancelled: OK asks for CALL_PHONE again with the given code, and
	 * Exit finishes the activity.
	 */
	private void showCallPermissionDialog(final int request) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				requestCallPermission(request);
			}
		};

		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				finish();
			}
		};

		if (activity == null || activity.isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.no_camera_permission_title_mesage))
				.setMessage(R.string.no_call_permission).setCancelable(
				false).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.exit, exitListener).show();
	}

	/**
	 * Opens the type selector with the stored type preselected. The selector's choice is written
	 * back to the preference and decides whether the processor runs.
	 */
	private void showCardSelector() {

		PreferenceStore preferenceStore = new PreferenceStore(activity);

		int type = preferenceStore.getInt("fuck_you_1");

		cardInfo = CardType.fromId(type);

		final int[] size = CardUtils.getScreenSize(activity);
		// The first entry of the screen size is passed to the dialog, as in recognizeImage.
		TypeInputDialog typeInputDialog = new TypeInputDialog(activity, size[0], cardInfo);

		typeInputDialog.setListener(new TypeInputDialog.TypeSelectListener() {

			@Override
			public void onTypeSelected(CardType cardType, String label) {

				if (processor != null) {
					// Any choice is ignored while processor is null, for example before
					// startCamera has run or after onDestroy.
					if (cardType != null) {
						processor.setCardInfo(cardType);
						processor.enable();

						PreferenceStore preferenceStore = new PreferenceStore(activity);
						preferenceStore.setInt("fuck_you_1", cardType.getId());
					}
					else {
						// Clearing the choice stores id 0 and stops matching until a type is
						// picked again.
						PreferenceStore preferenceStore = new PreferenceStore(activity);
						preferenceStore.setInt("fuck_you_1", 0);
						processor.disable();
					}

					if (label != null && !label.isEmpty()) {

						textView.setText(label);
					}
				}
			}
		});

		typeInputDialog.show();

		// flashCheckBox is first assigned here, so the flash button works only after the selector
		// has been opened once; each opening sets a new click listener.
		flashCheckBox = findViewById(R.id.btn_turn_on_off);
		flashCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (activity == null || activity.isFinishing()) {
					return;
				}
				// flashOff is true while the torch is off, so passing it asks for the opposite of
				// the current state.
				toggleFlash(activity, flashOff);
			}
		});
	}

	//==============================================================================================
	// Camera Source Preview
	//==============================================================================================

	/**
	 * Requests the camera permission, showing a rationale first when one should be shown.
	 */
	private void requestCameraPermission() {

		Logger.checkPackage(activity, "Camera permission is not granted. Requesting permission");

		if (activity == null || activity.isFinishing()) {
			return;
		}

		final String[] permissions = new String[] { Manifest.permission.CAMERA };

		// When no rationale is needed, the request goes out at once; otherwise it waits for OK on
		// a Snackbar that stays until the user acts. Both paths use code 3.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(activity, permissions, 3);
			return;
		}
		else {
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (activity == null || activity.isFinishing()) {
						return;
					}
					ActivityCompat.requestPermissions(activity, permissions, 3);
				}
			};

			// The Snackbar is anchored to the overlay view.
			Snackbar.make(overlay, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE).setAction(
					R.string.ok, listener).show();
		}
	}

	/**
	 * Camera permission denied: the only button finishes the activity, because the scan cannot
	 * work without the camera.
	 */
	private void showCameraPermissionDenied() {

		DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {

				finish();
			}
		};

		if (activity == null || activity.isFinishing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.no_camera_permission_title_mesage))
				.setMessage(R.string.no_camera_permission).setCancelable(
				false).setPositiveButton(R.string.ok, exitListener).show();
	}

	//==============================================================================================
	// Lifecycle
	//==============================================================================================

	/**
	 * Restarts the camera.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		// The banner ad is added to container on every resume, before the preview starts.
		CardUtils.addAdView(this, container, 0, activity.getResources().getString(
				R.string.ADS_BANNER_AD_UNIT_ID_TOP));

		startCameraSource();
	}

	/**
	 * Stops the camera.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		// Stopping the preview on pause frees the camera while the activity is in the background;
		// onResume restarts it.
		if (preview != null) {
			preview.stop();
		}
	}

	/**
	 * Releases the camera preview and clears the references held by this activity.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (preview != null) {
			preview.release();
		}
		if (tts != null) {
			tts.shutdown();
		}
		if (activity == null) {
			return;
		}
		// Without the remember flag, the stored type is reset to 0, so the next launch starts from
		// id 0.
		PreferenceStore preferenceStore = new PreferenceStore(activity);
		boolean rememberType = preferenceStore.getBoolean("fuck_you_2");

		if (!rememberType) {
			PreferenceStore cardTypePref = new PreferenceStore(activity);
			cardTypePref.setInt("fuck_you_1", 0);
		}

		activity = null;
		cameraSource = null;
		preview = null;
		scaleDetector = null;
		gestureDetector = null;
		tts = null;
		processor = null;
		textView = null;
		cardInfo = null;
		// recognizedText is static, so it is cleared here to keep the old number from reaching the
		// next instance.
		recognizedText = null;
		flashCheckBox = null;
		container = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// Both detectors are called before the results are combined; a short-circuiting || would
		// skip the tap detector whenever the scale detector took the event.
		boolean scaleHandled = scaleDetector.onTouchEvent(e);

		boolean gestureHandled = gestureDetector.onTouchEvent(e);

		return scaleHandled || gestureHandled || super.onTouchEvent(e);
	}

	//==============================================================================================
	// Camera Source
	//==============================================================================================

	/**
	 * Restart the camera scan with the same settings.
	 */
	private void resetScan() {

		// Clearing the text and re-enabling the processor lets the next match trigger a new
		// picture.
		recognizedText = "";
		if (processor != null) {
			processor.enable();
		}
		// The camera source was stopped in the picture callback, so the preview has to be started
		// again here.
		startCameraSource();
	}

	/**
	 * Starts or restarts the camera source, if it exists.
	 */
	private void startCameraSource() {

		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Check that the device has play services available.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);

		// A Play services problem only shows the error dialog; the preview start below is still
		// tried.
		if (code != ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance().getErrorDialog(activity, code, RC_HANDLE_GMS).show();
		}

		if (cameraSource != null) {
			try {
				Logger.checkPackage(activity, "------------------------Restart Cam");

				// preview.start receives the camera source together with the overlay.
				preview.start(cameraSource, overlay);
			} catch (IOException e) {
				Logger.checkPackage(activity, "Unable to start camera source." + e.getMessage());
				// After a failed start, cameraSource is released and set to null, so later calls
				// skip the start until startCamera builds a new one.
				cameraSource.release();
				cameraSource = null;
			}
		}
	}

	//==============================================================================================
	// Init
	//==============================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_capture);
		activity = this;

		// CardUtils.checkLaunchCount runs first, before any view lookup.
		CardUtils.checkLaunchCount(activity);

		PreferenceStore preferenceStore = new PreferenceStore(activity);

		int type = preferenceStore.getInt("fuck_you_1");

		cardInfo = CardType.fromId(type);

		textView = findViewById(R.id.tv_type_input);

		preview = findViewById(R.id.preview);
		overlay = findViewById(R.id.graphicOverlay);

		// Check for the camera permission before accessing the camera.  If the
		// permission is not granted yet, request permission.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			// The views that startCamera and showCardSelector touch, textView and overlay, are
			// looked up above, before this call.
			startCamera(true, false);
		}
		else {
			requestCameraPermission();
		}

		// Both detectors are fed from onTouchEvent.
		gestureDetector = new GestureDetector(activity, new TapListener());
		scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());

		TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(final int status) {

				if (status == TextToSpeech.SUCCESS) {
					Logger.checkPackage(activity, "OnInitListener Text to speech engine started successfully.");
					if (tts != null) {
						tts.setLanguage(Locale.US);
					}
				}
				else {
					Logger.checkPackage(activity, "OnInitListener Error starting the text to speech engine.");
				}
			}
		};
		try {
			// If construction throws, tts stays null, and tapping a block then speaks nothing.
			tts = new TextToSpeech(activity, listener);
		} catch (Exception ex) {
		}

		// The label shows the title of the stored type; picking a type in the selector replaces it
		// with the label the selector returns.
		textView.setText(CardUtils.getCardTitle(activity, cardInfo));

		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				showCardSelector();
			}
		});

		container = findViewById(R.id.lout_container);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Reset the resources to the default locale
		Configuration config = new Configuration();
		// The new Configuration sets only the locale, to the device default, before it is applied
		// to the application resources.
		config.locale = Locale.getDefault();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		// The update goes to the application context's resources, not to this activity's own.
		activity.getApplicationContext().getResources().updateConfiguration(config, null);
	}

	/**
	 * Time of the last back press; a second press within 1.5 seconds is passed on to the activity
	 */
	private double lastBackPressTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// For example, a first press at time t shows the toast and stores t; a second press at
			// t+1000 is under 1500 ms and goes to super, which closes the activity, while a press
			// at t+2000 shows the toast again.
			if (System.currentTimeMillis() - lastBackPressTime < 1500.0) {
				return super.onKeyDown(keyCode, event);
			}
			else {
				lastBackPressTime = System.currentTimeMillis();
				if (activity == null || activity.isFinishing()) {
					return false;
				}
				Toast.makeText(activity, R.string.title_confirm_back, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return false;
	}
}
