/*
 * Runs a barcode scanner screen. A background task opens the first back-facing camera and sizes
 * the preview. Each preview frame's centred 100-row luminance strip is copied into a shared
 * buffer, and a 10 ms timer decodes it with ZXing. onPreviewFrame fills frameData and sets
 * frameReady under lock. decodeFrame claims the strip by setting decoding, then the UI thread
 * either frees both flags for the next frame or stops scanning and returns the barcode as the
 * activity result. Scanned and typed codes must pass the intent's format list and pattern.
 * Lifecycle and surface callbacks stop and restart the preview.
 */
package ca.caltedor.meescan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ca.caltedor.meescan.c84068422.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScannerActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener,
		Camera.PreviewCallback, TextView.OnEditorActionListener, View.OnTouchListener, TextWatcher {

	/**
	 * Read at construction through the application context, so the preferences are usable before
	 * onCreate runs.
	 */
	private final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(MeescanApplication.getAppContext());
	private Camera camera = null;
	private int cameraId = -1;
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	/**
	 * True when the display orientation is 90 or 270, meaning the camera's preview width runs
	 * vertically on screen and width and height must be exchanged.
	 */
	private boolean swapDimensions;
	private int displayOrientation;
	private int previewWidth = 0;
	private int previewHeight = 0;
	/**
	 * Shared between the camera callback thread and the timer thread; frameData, frameReady and
	 * decoding are all changed under lock.
	 */
	private volatile byte[] frameData = null;
	/**
	 * True from the moment a strip is copied until the UI thread releases it, so onPreviewFrame
	 * never overwrites a strip that is being decoded.
	 */
	private volatile boolean frameReady = false;
	private volatile boolean decoding = false;
	private MultiFormatReader reader;
	private String scanConfig;
	private boolean multiScanEnabled;
	private boolean autoFocusEnabled;
	private boolean soundsEnabled;
	private boolean hapticsEnabled;
	private boolean hasFlash;
	private boolean scanOnly;
	private SoundPool soundPool;
	private int beepSoundId;
	private boolean soundLoaded = false;
	private boolean cameraActive = false;
	/**
	 * Size of the strip in frameData: cropHeight is fixed at 100 rows and cropWidth is the
	 * preview's on-screen horizontal extent.
	 */
	private int cropWidth;
	private int cropHeight;
	private TextureView previewView;
	/**
	 * Only the formats named in the config; the reader also decodes extra formats, and results
	 * outside this list are shown as a wrong code.
	 */
	Collection<BarcodeFormat> allowedFormats;
	private RelativeLayout scannerWindow;
	private View errorView;
	private View laserView;
	private View overlayView;
	private View wrongBarcodeView;
	private View manualEntryButton;
	private EditText manualEntryBox;
	private ImageButton flashButton;
	private EditText activeEditText = null;
	private TextView doneScanningView;
	private Switch multiScanSwitch;
	/**
	 * Sized for one whole preview frame and handed back to the camera after every frame so it is
	 * reused.
	 */
	private byte[] previewBuffer;
	private Timer scanTimer = null;
	private final Object lock = new Object();
	/**
	 * Null when the pattern extra is missing or does not compile, in which case applyPattern
	 * returns null for every input.
	 */
	private Pattern barcodePattern;
	private String barcodeTemplate;
	/**
	 * When true, decodeFrame decodes the whole strip in one pass instead of requiring agreement
	 * between quarters.
	 */
	private boolean pureBarcode = false;
	/**
	 * Set for one second after a rejected manual entry so decode misses do not hide the
	 * wrong-barcode message meanwhile.
	 */
	private boolean manualEntryError = false;
	private boolean previewRunning = false;
	/**
	 * Set by onPause only when the preview was running, so onResume restarts it only in that case.
	 */
	private boolean resumeNeeded = false;
	private String lastScanBarcode = null;
	/**
	 * Milliseconds on the SystemClock.elapsedRealtime clock, compared against it in decodeFrame;
	 * -1 disables the duplicate check.
	 */
	private long lastScanTime = -1;

	/**
	 * False when no token is a known format, e.g. "FAST" alone.
	 */
	static boolean hasFormats(String formatStr) {
		return ! parseFormats(formatStr).isEmpty();
	}

	/**
	 * Splits on single spaces and ignores unknown tokens, keeping order and duplicates: "EAN13
	 * CODE128 FAST" gives [EAN_13, CODE_128]. formatStr must be non-null or split throws.
	 */
	static Collection<BarcodeFormat> parseFormats(String formatStr) {
		Collection<BarcodeFormat> formats = new ArrayList<>();
		for (String format : formatStr.split(" ")) {
			switch (format.trim()) {
				case "CODE39": formats.add(BarcodeFormat.CODE_39); break;
				case "CODE128": formats.add(BarcodeFormat.CODE_128); break;
				case "CODE93": formats.add(BarcodeFormat.CODE_93); break;
				case "EAN8": formats.add(BarcodeFormat.EAN_8); break;
				case "EAN13": formats.add(BarcodeFormat.EAN_13); break;
				case "UPCA": formats.add(BarcodeFormat.UPC_A); break;
				case "UPCE": formats.add(BarcodeFormat.UPC_E); break;
				case "I2OF5": formats.add(BarcodeFormat.ITF); break;
				case "CODABAR": formats.add(BarcodeFormat.CODABAR); break;
			}
		}
		return formats;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanner);

		autoFocusEnabled = prefs.getBoolean("focusAssist", false);
		soundsEnabled = prefs.getBoolean("useSounds", true);
		hapticsEnabled = prefs.getBoolean("useHaptics", true);
		hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		multiScanEnabled = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan_enabled", false);
		lastScanBarcode = getIntent().getStringExtra("ca.caltedor.meescan.scanner.last_scan_barcode");
		lastScanTime = getIntent().getLongExtra("ca.caltedor.meescan.scanner.last_scan_time", -1);

		// Pattern.compile throws on a null or invalid regex; both pattern and template are then
		// cleared, so every scanned or typed code is rejected.
		try {
			barcodePattern = Pattern.compile(getIntent().getStringExtra("ca.caltedor.meescan.scanner.pattern"));
			barcodeTemplate = getIntent().getStringExtra("ca.caltedor.meescan.scanner.template");
		} catch (Exception e) {
			barcodePattern = null;
			barcodeTemplate = null;
		}

		// Done before the camera opens so the reader and allowedFormats exist before any frame is
		// decoded.
		configureReader();

		// One stream is enough for the single beep; soundLoaded stays false until loading
		// finishes, so playFeedback stays silent until then.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundLoaded = true;
			}
		});
		beepSoundId = soundPool.load(this, R.raw.scan_beep, 1);

		wrongBarcodeView = findViewById(R.id.wrong_barcode);
		previewView = findViewById(R.id.preview);
		errorView = findViewById(R.id.error);
		laserView = findViewById(R.id.laser);
		overlayView = findViewById(R.id.overlay);
		// Touching the overlay goes to onTouch, which hides the manual entry box.
		overlayView.setOnTouchListener(this);
		scannerWindow = findViewById(R.id.scanner_window);
		flashButton = findViewById(R.id.flash);
		manualEntryButton = findViewById(R.id.manual_entry);
		manualEntryBox = findViewById(R.id.manual_entry_box);
		manualEntryBox.setOnEditorActionListener(this);
		manualEntryBox.addTextChangedListener(this);
		multiScanSwitch = findViewById(R.id.enable_multi_scan);
		doneScanningView = findViewById(R.id.done_scanning);

		if (multiScanEnabled) {
			multiScanSwitch.setVisibility(View.VISIBLE);
			boolean multiScanChecked = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.multi_scan", false);
			multiScanSwitch.setChecked(multiScanChecked);
			doneScanningView.setVisibility(multiScanChecked ? View.VISIBLE : View.INVISIBLE);
		} else {
			multiScanSwitch.setVisibility(View.INVISIBLE);
			multiScanSwitch.setChecked(false);
			doneScanningView.setVisibility(View.INVISIBLE);
		}

		// Everything stays hidden until CameraOpenTask.onPostExecute reveals the preview or the
		// error view.
		previewView.setVisibility(View.INVISIBLE);
		laserView.setVisibility(View.INVISIBLE);
		overlayView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.INVISIBLE);
		wrongBarcodeView.setVisibility(View.INVISIBLE);
		flashButton.setVisibility(View.INVISIBLE);
		manualEntryButton.setVisibility(View.INVISIBLE);
		manualEntryBox.setVisibility(View.INVISIBLE);

		previewView.setSurfaceTextureListener(this);
		(new CameraOpenTask(this)).execute();
	}

	/**
	 * Stops the preview without a barcode, so nothing is returned, and remembers to restart it on
	 * resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hideManualEntry();
		if (previewRunning) {
			stopScanning(null, true);
			resumeNeeded = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (resumeNeeded && ! previewRunning) {
			startPreview(previewView.getSurfaceTexture());
		}
	}

	@Override
	protected void onDestroy() {
		// cameraActive is cleared before release so a pending autofocus re-arm does not call into
		// the released camera.
		if (camera != null) {
			cameraActive = false;
			camera.release();
			camera = null;
		}
		soundPool.release();
		super.onDestroy();
	}

	public void onManualEntryClick(View view) {
		// When the manual entry button is clicked, show the manual entry box.
		showManualEntry(manualEntryBox);
	}

	/**
	 * Does nothing before the surface exists or on devices without flash. The preview is stopped
	 * while parameters change, then startPreview restarts it with a new decode timer, and the icon
	 * reflects the new mode.
	 */
	public void onFlashButton(View view) {
		// Toggle the torch.
		SurfaceTexture surfaceTexture = previewView.getSurfaceTexture();
		if (surfaceTexture == null || !hasFlash) {
			return;
		}
		stopScanning(null, true);
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			flashButton.setImageResource(R.drawable.flash);
		} else {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			flashButton.setImageResource(R.drawable.flash_filled);
		}
		camera.setParameters(parameters);
		startPreview(surfaceTexture);
	}

	public void onDoneScanning(View view) {
		finish();
	}

	/**
	 * The done button is shown only while the multi-scan switch is checked.
	 */
	public void onMultiScanEnable(View view) {
		doneScanningView.setVisibility(multiScanSwitch.isChecked() ? View.VISIBLE : View.INVISIBLE);
	}

	// Show the manual entry text field and focus it so that a keyboard appears for input.
	private void showManualEntry(EditText et) {
		// Hides the cursor of any box shown earlier before the new one becomes active; the new box
		// always starts empty.
		EditText previousET = activeEditText;
		if (previousET != null) {
			previousET.setCursorVisible(false);
		}
		activeEditText = et;
		et.setText(null);
		activeEditText.setVisibility(View.VISIBLE);
		activeEditText.setCursorVisible(true);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(activeEditText, 0);
		et.requestFocus();
	}

	/**
	 * The beep is skipped until the sound has finished loading; vibration lasts 500 ms.
	 */
	private void playFeedback() {
		// play a beep and/or vibrate if needed
		if (soundsEnabled && soundPool != null && soundLoaded) {
			soundPool.play(beepSoundId, 1, 1, 1, 0, 1);
		}
		if (hapticsEnabled) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(500);
		}
	}

	// Hide and clear the manual entry box.
	private void hideManualEntry() {
		// Does nothing when no box is shown, so onPause and onTouch can call it freely.
		if (activeEditText != null) {
			activeEditText.setCursorVisible(false);
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activeEditText.getWindowToken(), 0);
			activeEditText.clearFocus();
			activeEditText.setText(null);
			activeEditText.setVisibility(View.INVISIBLE);
			activeEditText = null;
		}
	}

	/**
	 * The reader decodes the configured formats plus six always-added ones, so those codes are
	 * still found and then flagged as wrong instead of silently ignored. For config "CODE128",
	 * allowedFormats is [CODE_128] while the hints list CODE_128, CODE_39, CODABAR, EAN_13, EAN_8
	 * and UPC_A and UPC_E. The config extra must be non-null.
	 */
	private void configureReader() {
		scanOnly = getIntent().getBooleanExtra("ca.caltedor.meescan.scanner.scan_only", false);
		scanConfig = getIntent().getStringExtra("ca.caltedor.meescan.scanner.config");

		reader = new MultiFormatReader();
		Hashtable<DecodeHintType, Object> hints = new Hashtable<>();
		Collection<BarcodeFormat> formats = parseFormats(scanConfig);
		// Copied before the extra formats are added, so it holds only the configured ones.
		allowedFormats = new ArrayList<>(formats);
		if (!formats.contains(BarcodeFormat.CODE_39))
			formats.add(BarcodeFormat.CODE_39);
		if (!formats.contains(BarcodeFormat.CODABAR))
			formats.add(BarcodeFormat.CODABAR);
		if (! formats.contains(BarcodeFormat.EAN_13))
			formats.add(BarcodeFormat.EAN_13);
		if (! formats.contains(BarcodeFormat.EAN_8))
			formats.add(BarcodeFormat.EAN_8);
		if (! formats.contains(BarcodeFormat.UPC_A))
			formats.add(BarcodeFormat.UPC_A);
		if (! formats.contains(BarcodeFormat.UPC_E))
			formats.add(BarcodeFormat.UPC_E);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

		// TRY_HARDER stays on unless a FAST token appears in the config.
		boolean tryHarder = true;
		for (String s : scanConfig.split(" ")) {
			if (s.trim().equals("FAST")) {
				tryHarder = false;
				break;
			}
		}
		hints.put(DecodeHintType.TRY_HARDER, tryHarder ? Boolean.TRUE : Boolean.FALSE);
		reader.setHints(hints);
	}

	/**
	 * Requires CameraOpenTask to have set camera and previewBuffer. Any exception shows the error
	 * view, leaves previewRunning false and skips the window, laser and overlay updates below.
	 */
	private void startPreview(SurfaceTexture surfaceTexture) {
		try {
			camera.setPreviewTexture(surfaceTexture);
			camera.setPreviewCallbackWithBuffer(this);
			camera.addCallbackBuffer(previewBuffer);
			camera.startPreview();

			// Start a timer to decode the frame data every 10ms.
			scanTimer = new Timer();
			// First run after 10 ms, then every 10 ms; decodeFrame returns at once unless a fresh
			// strip is waiting.
			scanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					decodeFrame();
				}
			}, 10, 10);

			if (autoFocusEnabled) {
				camera.autoFocus(new Camera.AutoFocusCallback() {
					// Kept so the delayed runnable can re-register this same callback, giving one
					// focus attempt per second while cameraActive is true.
					final Camera.AutoFocusCallback self = this;
					@Override
					public void onAutoFocus(boolean success, final Camera camera) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (cameraActive) {
									try {
										camera.autoFocus(self);
									} catch (Exception ignored) {
									}
								}
							}
						}, 1000);
					}
				});
			}
			previewRunning = true;
		} catch (Exception e) {
			errorView.setVisibility(View.VISIBLE);
			return;
		}
		scannerWindow.setBackgroundResource(R.drawable.scanner_window_no_code);
		laserView.setVisibility(View.VISIBLE);
		overlayView.setVisibility(View.VISIBLE);
	}

	/**
	 * With a null barcode it only stops the preview and hides the overlay; otherwise it returns
	 * the barcode as RESULT_OK and finishes. Clearing frameReady and cancelling the timer keeps a
	 * stale strip from being decoded after a restart.
	 */
	private void stopScanning(String barcode, boolean cameraActive) {
		previewRunning = false;
		synchronized (lock) {
			frameReady = false;
		}
		if (scanTimer != null) {
			scanTimer.cancel();
		}
		if (camera != null) {
			try {
				camera.stopPreview();
				camera.setPreviewCallbackWithBuffer(null);
			} catch (Exception ignored) {
			}
		}
		laserView.setVisibility(View.INVISIBLE);
		wrongBarcodeView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.INVISIBLE);
		if (barcode == null) {
			overlayView.setVisibility(View.INVISIBLE);
		} else {
			// Return the barcode to the calling activity.
			Intent data = new Intent();
			data.putExtra("ca.caltedor.meescan.barcode", barcode);
			// Tells the caller the user wants to keep scanning.
			if (multiScanEnabled && multiScanSwitch.isChecked()) {
				data.putExtra("ca.caltedor.meescan.multi_scan", true);
			}
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Needs a full match, then builds the result from the template with group references: pattern
	 * "(\d+)-(\d+)" with template "$2$1" turns "12-34" into "3412". Returns null with no pattern,
	 * no template or no match.
	 */
	private String applyPattern(String barcode) {
		if (barcodePattern != null) {
			Matcher m = barcodePattern.matcher(barcode);
			if (m.matches() && barcodeTemplate != null) {
				return m.replaceAll(barcodeTemplate);
			}
		}
		return null;
	}

	/**
	 * Runs on the timer thread. Setting decoding under lock keeps overlapping timer runs from
	 * claiming the same strip. frameReady stays true while decoding, so onPreviewFrame leaves
	 * frameData untouched.
	 */
	private void decodeFrame() {
		// Take the prepared frame data as a luminance source for the zxing library.
		LuminanceSource source;
		synchronized (lock) {
			if (! frameReady || decoding) {
				return;
			} else {
				decoding = true;
			}
			source = new PlanarYUVLuminanceSource(frameData, cropWidth, cropHeight, 0, 0, cropWidth, cropHeight, false);
		}

		// Either decode the whole strip at once or, by default, divide it into
		// quarters, decode each one in turn and only accept a result that most of
		// them agree on.

		Result decoded = null;
		final Result decodedFinal;
		if (pureBarcode) {
			try {
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				decoded = reader.decodeWithState(bitmap);
			} catch (final Exception ignored) {
			} finally {
				// Reset after every attempt, success or failure, so state from one decode does not
				// carry into the next.
				reader.reset();
			}
		} else {
			// Each quarter is cropHeight / 4 rows, 25 for the 100-row strip.
			Result[] decodedQuarters = new Result[4];
			for (int i = 0; i < 4; i++) {
				try {
					LuminanceSource subsource = source.crop(0, i * (cropHeight / 4), cropWidth, cropHeight / 4);
					BinaryBitmap subbitmap = new BinaryBitmap(new HybridBinarizer(subsource));
					decodedQuarters[i] = reader.decodeWithState(subbitmap);
				} catch (Exception ignored) {
					decodedQuarters[i] = null;
				} finally {
					reader.reset();
				}
			}
			// We should have at least three out of four of the same barcode value.
			for (int i = 0; i < 4; i++) {
				if (decodedQuarters[i] != null) {
					BarcodeFormat myFormat = decodedQuarters[i].getBarcodeFormat();
					String myValue = decodedQuarters[i].getText();
					int agreement = 0;
					for (int j = 0; j < 4; j++) {
						if (j != i) {
							if (decodedQuarters[j] != null) {
								if (myFormat == decodedQuarters[j].getBarcodeFormat() && myValue.equals(decodedQuarters[j].getText())) {
									agreement++;
								}
							}
						}
					}
					if (agreement >= 2) {
						decoded = decodedQuarters[i];
						break;
					}
				}
			}
		}

		// A valid barcode gets returned only after showing the right-code scanning
		// window to indicate success.
		decodedFinal = decoded;
		// The flags are released only on the UI thread after the outcome is shown, so at most one
		// strip is in flight at a time.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String barcode;
				if (decodedFinal == null) {
					// No barcode found.
					scannerWindow.setBackgroundResource(R.drawable.scanner_window_no_code);
					if (!manualEntryError) {
						wrongBarcodeView.setVisibility(View.INVISIBLE);
					}
					synchronized(lock) {
						frameReady = false;
						decoding = false;
					}
				} else if ((! allowedFormats.contains(decodedFinal.getBarcodeFormat())) ||
						((barcode = applyPattern(decodedFinal.getText())) == null)) {
					// Barcode found but it's not supported or doesn't
					// match the configured pattern.
					scannerWindow.setBackgroundResource(R.drawable.scanner_window_wrong_code);
					wrongBarcodeView.setVisibility(View.VISIBLE);
					synchronized(lock) {
						frameReady = false;
						decoding = false;
					}
				} else {
					// Valid barcode found and the pattern applied.  But we want to
					// ignore it if it's the same as the one scanned less than five
					// seconds ago.
					if (lastScanBarcode != null && lastScanTime >= 0 &&
							lastScanBarcode.equals(barcode) &&
							SystemClock.elapsedRealtime() - lastScanTime < 5000) {
						synchronized (lock) {
							frameReady = false;
							decoding = false;
						}
					} else {
						playFeedback();
						scannerWindow.setBackgroundResource(R.drawable.scanner_window_right_code);
						wrongBarcodeView.setVisibility(View.INVISIBLE);
						// frameReady is left set so no new strip is copied; stopScanning clears it
						// and ends the activity.
						synchronized (lock) {
							decoding = false;
						}
						stopScanning(barcode, false);
					}
				}
			}
		});
	}

	// A task to get the barcode scanner camera ready for use in another thread.
	private class CameraOpenTask extends AsyncTask<Void, Void, Boolean> {
		private final Camera.PreviewCallback previewCallback;

		CameraOpenTask(Camera.PreviewCallback previewCallback) {
			this.previewCallback = previewCallback;
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			try {
				int numCameras = Camera.getNumberOfCameras();

				// Look for a back facing camera.
				cameraId = 0;
				while (cameraId < numCameras) {
					Camera.getCameraInfo(cameraId, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
						break;
					cameraId++;
				}
				// No back-facing camera: the loop ran past the last id, which fails the task.
				if (cameraId >= numCameras) {
					throw new Exception("Could not find a back facing camera");
				}

				// Start the camera.
				camera = Camera.open(cameraId);
				cameraActive = true;
				Camera.Parameters parameters = camera.getParameters();

				// Find the biggest preview size supported.
				List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
				if (sizes == null) {
					throw new IOException("No preview sizes reported");
				}

				// Compensate for the angle between the device and the camera.
				int rotation = getWindowManager().getDefaultDisplay().getRotation();
				int degrees = 0;
				switch (rotation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
				}

				// Camera orientation 90 with the display at ROTATION_0 gives 90, so dimensions
				// swap; at ROTATION_90 it gives 0 and they do not.
				displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
				camera.setDisplayOrientation(displayOrientation);
				swapDimensions = displayOrientation % 180 != 0;
				int largestWidth = -1;
				int largestHeight = -1;
				// Picks the size widest on screen, ties broken by height. With swap, 1920x1080 and
				// 1280x720 become 1080 and 720 wide, so 1920x1080 is chosen and set back in camera
				// order.
				for (Camera.Size size : sizes) {
					int width = swapDimensions ? size.height : size.width;
					int height = swapDimensions ? size.width : size.height;
					if (width > largestWidth || width == largestWidth && height > largestHeight) {
						largestWidth = width;
						largestHeight = height;
					}
				}
				parameters.setPreviewSize(
						swapDimensions ? largestHeight : largestWidth,
						swapDimensions ? largestWidth : largestHeight);
				camera.setParameters(parameters);
				// Parameters are re-read so the preview size matches what the camera accepted.
				parameters = camera.getParameters();
				previewWidth = parameters.getPreviewSize().width;
				previewHeight = parameters.getPreviewSize().height;
				cropHeight = 100;
				// When swapped, the screen's horizontal axis is the camera's height, so each strip
				// row is previewHeight pixels long.
				cropWidth = swapDimensions ? previewHeight : previewWidth;
				frameData = new byte[cropWidth * cropHeight];
				frameReady = false;
				decoding = false;

				// We want continuous autofocus. Or macro. Or auto.
				List<String> modes = parameters.getSupportedFocusModes();
				// Continuous modes are tried only without focus assist. Otherwise macro or auto is
				// chosen and autoFocusEnabled forced on so startPreview repeats the focus calls.
				// If neither exists, autoFocusEnabled is turned off.
				String focusMode = autoFocusEnabled ? null :
						modes.contains("continuous-picture") ? "continuous-picture" :
								modes.contains("continuous-video") ? "continuous-video" :
										null;
				if (focusMode == null) {
					// Macro and auto focus need repeated autofocus calls.
					focusMode = modes.contains("macro") ? "macro" :
							modes.contains("auto") ? "auto" :
									null;
					autoFocusEnabled = true;
				}
				if (focusMode != null) {
					parameters.setFocusMode(focusMode);
				} else {
					autoFocusEnabled = false;
				}
				camera.setParameters(parameters);

				// Prepare a callback buffer large enough for one preview frame.
				int nBits = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
				int nPixels = parameters.getPreviewSize().width * parameters.getPreviewSize().height;
				int nBytes = nPixels * nBits / 8;
				previewBuffer = new byte[nBytes];

			} catch (Exception ex) {
				// Releases a camera opened before the failure so it is not left held.
				if (camera != null) {
					cameraActive = false;
					camera.release();
					camera = null;
				}
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Resize the preview view to match the aspect ratio of the camera preview.
				double aspect = swapDimensions ? (double) previewWidth / (double) previewHeight
						: (double) previewHeight / (double) previewWidth;
				ViewGroup.LayoutParams params = previewView.getLayoutParams();
				int w = previewView.getWidth();
				int h = previewView.getHeight();
				if (h / (double) w < aspect) {
					params.width = (int) Math.round(h / aspect);
				} else {
					params.height = (int) Math.round(w * aspect);
				}
				previewView.setLayoutParams(params);
				previewView.requestLayout();
				previewView.setVisibility(View.VISIBLE);
				scannerWindow.setBackgroundResource(R.drawable.scanner_window_no_code);
				laserView.setVisibility(View.VISIBLE);
				overlayView.setVisibility(View.VISIBLE);
			} else {
				errorView.setVisibility(View.VISIBLE);
				// Hides the flash button, since onFlashButton needs an open camera.
				hasFlash = false;
			}

			// Hidden in scan-only mode so the caller gets only camera scans.
			manualEntryButton.setVisibility(scanOnly ? View.INVISIBLE : View.VISIBLE);
			flashButton.setVisibility(hasFlash ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		startPreview(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Restarts the preview so it is attached to the resized texture.
		stopScanning(null, true);
		startPreview(surface);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Stops the preview and decode timer before the texture goes away.
		stopScanning(null, true);
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	/**
	 * Reads the luminance plane that leads the frame. When swapped, each of the 100 centred
	 * columns is read top to bottom into one strip row. For a 1920x1080 preview x0 is 910,
	 * covering columns 910 to 1009 with 1080 bytes each. Otherwise the 100 centred rows are copied
	 * in one block. The buffer is always handed back, even when the frame is skipped.
	 */
	@Override
	public void onPreviewFrame(byte[] bytes, Camera camera) {
		// When a new preview frame comes in, if we don't already have one ready for decoding,
		// copy a centred strip of its luminance (rotated if needed) and make it ready for decoding.
		synchronized (lock) {
			if (!frameReady) {
				if (swapDimensions) {
					int rotatedJ = 0;
					int x0 = (previewWidth - cropHeight) / 2;
					for (int j = x0; j < x0 + cropHeight; j++) {
						for (int k = 0; k < cropWidth; k++) {
							frameData[rotatedJ++] = bytes[previewWidth * k + j];
						}
					}
				} else {
					int y0 = (previewHeight - cropHeight) / 2;
					System.arraycopy(bytes, previewWidth * y0, frameData, 0, frameData.length);
				}
				frameReady = true;
			}
		}
		camera.addCallbackBuffer(bytes);
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		// When enter or done is hit in the manual entry box, take what is there
		// as the barcode if it matches the pattern and stop the scanner.
		if (textView == manualEntryBox && ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
				actionId == EditorInfo.IME_ACTION_DONE)) {
			// Accepts only text that passes the pattern, the same rule the scanner uses.
			String barcode = applyPattern(manualEntryBox.getText().toString());
			if (barcode != null) {
				stopScanning(barcode, true);
				hideManualEntry();
			} else {
				wrongBarcodeView.setVisibility(View.VISIBLE);
				// Cleared one second later so the wrong-barcode message follows normal decoding
				// again.
				manualEntryError = true;

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						manualEntryError = false;
					}
				}, 1000);
			}
			return true;
		}
		return false;
	}

	/**
	 * Shows the box for a touched EditText; any other touched view, such as the overlay, hides it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v instanceof EditText) {
			showManualEntry((EditText) v);
		} else {
			hideManualEntry();
		}
		// Don't consume the event.
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Colours the text as the user types to show whether it would currently be accepted.
		if (applyPattern(manualEntryBox.getText().toString()) != null) {
			manualEntryBox.setTextColor(getResources().getColor(R.color.colorScannerGood));
		} else {
			manualEntryBox.setTextColor(getResources().getColor(R.color.colorScannerWarning));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {}
}
