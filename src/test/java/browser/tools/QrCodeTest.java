/*
 * Covers QR codes in both directions using ZXing. Codes written into a bitmap or into a raw camera
 * frame are scanned by CaptureActivity, and the codes the app builds for a page are read back from
 * what it displays, shares and saves. The helpers encode text into a 240-pixel matrix, paint the
 * matrix black on white, and decode a bitmap back to text, so assertions compare strings rather
 * than pixels. scan and answer split one capture: the bottom bar starts CaptureActivity for a
 * result, the test drives it, and once it finishes its result code and intent are fed back to the
 * browser activity. The last test calls QrCodeScanner directly.
 */
package browser.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import browser.CaptureActivity;
import browser.utils.QrCodeScanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import moe.browser.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeTest {
    /**
     * Side length of every generated code and of the preview size set on the camera, so frame
     * buffers and matrix indices line up.
     */
    private static final int SIZE = 240;

    private static BitMatrix code(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
    }

    private static Bitmap picture(String text) throws Exception {
        BitMatrix m = code(text);
        int[] pixels = new int[SIZE * SIZE];
        // Row-major fill: pixel i lies at column i % SIZE and row i / SIZE; for example, i = 241
        // is column 1 of row 1.
        for (int i = 0; i < pixels.length; i++) pixels[i] = m.get(i % SIZE, i / SIZE) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }

    private static String read(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies the whole bitmap with a stride equal to its width, the packed layout
        // RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // QRCodeReader throws when it finds no code, so a failed read ends the test with an
        // exception rather than a wrong string.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** The bottom bar's scan button starts CaptureActivity; its SCAN_RESULT goes back to the app. */
    private CaptureActivity scan(App app) {
        app.tapBottom(R.id.qrcode);
        // Peeks rather than takes, so answer can still take this same request when it hands back
        // the result.
        ShadowActivity.IntentForResult request = shadowOf(app.activity).peekNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // setup runs create, start and resume, so the capture screen is fully built before the
        // test drives it.
        return Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
    }

    private void answer(App app, CaptureActivity capture) throws Exception {
        // CaptureActivity is expected to finish itself after a decode; waiting for that lets its
        // result code and intent settle before they are read.
        App.waitFor(capture::isFinishing);
        // Delivers the capture's result against the request made from the bottom bar, as the
        // framework does when an activity returns.
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
                shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        App.idle();
    }

    @Test
    public void scansAUrlWithTheCameraAndAWifiCodeFromAPicture() throws Exception {
        // Granting the permission and registering one camera lets CaptureActivity open a camera
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        App app = new App();

        // The camera's preview frames (NV21: luminance first) are decoded until one holds a code.
        CaptureActivity capture = scan(app);
        SurfaceView preview = capture.findViewById(R.id.preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(preview.getHolder());
        Camera camera = ReflectionHelpers.getField(capture, "mCamera");
        Camera.Parameters parameters = camera.getParameters();
        // The preview size tells the capture code how to read the frame, so it is set to match the
        // 240x240 buffer.
        parameters.setPreviewSize(SIZE, SIZE);
        camera.setParameters(parameters);
        // NV21 holds a full-size luminance plane followed by a half-size chroma plane: 240*240*3/2
        // = 86400 bytes.
        byte[] frame = new byte[SIZE * SIZE * 3 / 2];
        // Starting from 0xff makes the whole luminance plane white. Dark modules are then written
        // as 0 in the first SIZE*SIZE bytes only, leaving the chroma bytes untouched.
        java.util.Arrays.fill(frame, (byte) 0xff);
        // The text after ### carries cookies for the scanned address, checked once the result is
        // answered.
        BitMatrix m = code("https://scanned.test/page###sid=42");
        for (int i = 0; i < SIZE * SIZE; i++) if (m.get(i % SIZE, i / SIZE)) frame[i] = 0;
        shadowOf(camera).invokePreviewCallback(frame);
        answer(app, capture);
        // url###cookies opens the url with the cookies set for its origin.
        assertEquals("https://scanned.test/page", app.tabs().getWebView().getUrl());
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://scanned.test"));

        // The gallery button decodes a picked picture.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wifi.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A Wi-Fi payload: T is the security type, S the network name, P the password, and H
            // marks a hidden network.
            picture("WIFI:T:WPA;S:Home;P:secret;H:true;;").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        capture = scan(app);
        capture.findViewById(R.id.gallery).performClick();
        // Answers the picker that the gallery button started with the PNG file, as a document
        // picker would.
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        answer(app, capture);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Home", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
        assertEquals("secret", ((TextView) dialog.findViewById(R.id.password)).getText().toString());
        // Connect adds the network through WifiManager; it is read back as the first configured
        // network.
        dialog.findViewById(R.id.connect).performClick();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        // SSID and key are stored wrapped in double quotes, the form WifiConfiguration uses for
        // text values.
        assertEquals("\"Home\"", network.SSID);
        assertEquals("\"secret\"", network.preSharedKey);
        // H:true in the payload becomes the hidden-network flag.
        assertTrue(network.hiddenSSID);
    }

    @Test
    public void buildsSharesAndSavesTheCodeOfAPage() throws Exception {
        App app = new App();
        app.type("https://coded.test/a");
        app.tapToolbox(R.id.build_qrcode);
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code image is the first child of the first child of the dialog's custom view; these
        // casts fail if that layout changes.
        ImageView code = (ImageView) ((LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        // Decoding the displayed bitmap proves that it encodes the current page's URL.
        assertEquals("https://coded.test/a", read(((BitmapDrawable) code.getDrawable()).getBitmap()));

        // Share writes the picture for the share sheet, which opens once the media scanner has it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        // The media scanner records each path it is asked to scan; the first one is the file
        // written for sharing.
        String shared = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertEquals("https://coded.test/a", read(BitmapFactory.decodeFile(shared)));

        // Save puts it in Pictures (which a device has).
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Clearing the recorded paths makes the next lookup find the saved file, not the one
        // shared earlier.
        ShadowMediaScannerConnection.reset();
        app.tapToolbox(R.id.build_qrcode);
        // Waits for a new dialog, distinct from the first one, to be showing.
        App.waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();
        // The negative button saves here, and the recorded path must lie under Pictures.
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved.contains("Pictures"));
        assertEquals("https://coded.test/a", read(BitmapFactory.decodeFile(saved)));
    }

    @Test
    public void scannerGivesNullForAPictureWithoutACode() throws Exception {
        // The "unset" marker shows the callback has not run yet, so a delivered null can be told
        // apart from no answer at all.
        AtomicReference<String> found = new AtomicReference<>("unset");
        // A blank 64x64 bitmap holds no code, so the expected answer is null.
        QrCodeScanner.decode(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)).then(found::set);
        App.waitFor(() -> !"unset".equals(found.get()));
        assertNull(found.get());
        // Reuses the same reference; the wait ends only once this later decode delivers the text.
        QrCodeScanner.decode(picture("text")).then(found::set);
        App.waitFor(() -> "text".equals(found.get()));
    }
}
