/*
 * Runs a QR scan as a chain of callbacks. onCreate asks for the camera permission when it is
 * missing, and surfaceCreated or the permission result opens camera 0 onto the SurfaceView. Each
 * preview frame reaches onPreviewFrame once; it is decoded on a background task, and then the
 * activity either finishes with the text or asks for one more frame. The gallery button starts a
 * picker instead, and the picked image is decoded the same way. mCamera is the shared state:
 * openCamera does nothing while it is set, surfaceDestroyed releases and clears it, and a posted
 * frame result checks it before asking again.
 */
package browser;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;

import moe.app.Promise;
import moe.browser.R;

/**
 * QR code scanner, started for a result: it decodes the camera preview frames (or an image picked
 * with the gallery button) with zxing and returns the text as the String extra SCAN_RESULT.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {
	private static final int PICK_IMAGE = 1;
	private static final int REQUEST_CAMERA = 2;
	/**
	 * Picked images are scaled down until their longer side is at most this, before decoding.
	 */
	private static final int MAX_IMAGE_SIZE = 1600;
	private SurfaceHolder mHolder;
	/**
	 * Null while no camera is open; its being set is what stops openCamera from opening the camera
	 * twice.
	 */
	private Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_capture_view);
		mHolder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		mHolder.addCallback(this);
		findViewById(R.id.gallery).setOnClickListener(this);
		// If the surface is created before the permission is granted, openCamera returns at once;
		// the permission result then opens the camera.
		if (checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
			requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_CAMERA)
			return;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// If the surface is not ready yet, surfaceCreated opens the camera later instead.
			if (mHolder.getSurface() != null && mHolder.getSurface().isValid())
				openCamera();
		} else {
			Toast.makeText(this, "没有相机权限", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The frame callback is cleared first, so no frame is delivered for a camera that has
			// been released.
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void openCamera() {
		if (mCamera != null || checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
			return;
		try {
			// Camera.open throws RuntimeException when the camera is busy or fails to connect.
			// That case and a device with no cameras both end in the toast, which leaves the
			// gallery as the only way to scan.
			if (Camera.getNumberOfCameras() > 0)
				mCamera = Camera.open(0);
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			Toast.makeText(this, "没有可用的相机，可从相册选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		// getRotation gives 0 to 3, so degrees is 0, 90, 180 or 270. The preview is turned by the
		// sensor angle minus the display angle, and +360 keeps the result non-negative: sensor 90
		// with display 0 gives 90, and sensor 0 with display 270 gives (0-270+360)%360 = 90.
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
		Camera.Parameters parameters = mCamera.getParameters();
		// Continuous focus is set only when the camera lists it.
		if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			mCamera.setParameters(parameters);
		}
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
			// Going through surfaceDestroyed releases the camera and sets mCamera back to null, so
			// a later openCamera can try again.
			surfaceDestroyed(mHolder);
			return;
		}
		mCamera.startPreview();
		// A one-shot callback delivers a single frame, and the next is asked for only after that
		// one fails to decode, so frames never pile up behind a slow decode.
		mCamera.setOneShotPreviewCallback(this);
	}

	/**
	 * Decodes one NV21 preview frame off the main thread; without a code in it the next frame is
	 * asked for.
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// The preview size is read here on the callback thread, before the frame is handed to the
		// background task.
		Camera.Size size = camera.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		Promise.async(new Runnable() {
			@Override
			public void run() {
				// The frame is NV21, whose Y plane comes first; PlanarYUVLuminanceSource reads the
				// full width × height of it as a gray image, unrotated and unmirrored.
				final String result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
				Promise.post(new Runnable() {
					@Override
					public void run() {
						// If the surface was destroyed in the meantime, mCamera is null and no new
						// frame is requested.
						if (result != null)
							finishWithResult(result);
						else if (mCamera != null)
							mCamera.setOneShotPreviewCallback(CaptureActivity.this);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View view) {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, another request code or a missing URI leaves the scanner as it is.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		final Uri uri = data.getData();
		Promise.async(new Runnable() {
			@Override
			public void run() {
				final String result = decodeImage(uri);
				Promise.post(new Runnable() {
					@Override
					public void run() {
						if (result != null)
							finishWithResult(result);
						else
							Toast.makeText(CaptureActivity.this, "未识别到二维码", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}

	private String decodeImage(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			// The first pass reads only the size; if the size cannot be read, outWidth and
			// outHeight stay -1 and the loop below never runs.
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			// inSampleSize doubles until the longer side fits. For 4000×3000, 4000/1 and 4000/2 =
			// 2000 are too big, and 4000/4 = 1000 is within 1600, so the sample size is 4, giving
			// about 1000×750 pixels.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap == null)
				return null;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// One int per pixel: 1000×750 needs 750,000 ints, about 3 MB.
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			// The bitmap is freed as soon as its pixels are copied, since only the array is used
			// after this.
			bitmap.recycle();
			return decode(new RGBLuminanceSource(width, height, pixels));
		} catch (IOException | SecurityException e) {
			return null;
		}
	}

	/**
	 * The QR code's text, or null when zxing finds none.
	 */
	private static String decode(LuminanceSource source) {
		try {
			// QRCodeReader reads only QR codes; HybridBinarizer turns the gray image into black
			// and white before decoding.
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void finishWithResult(String result) {
		// The text goes back under the extra key "SCAN_RESULT" with RESULT_OK, and finish then
		// returns it to the caller.
		setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result));
		finish();
	}
}
