/*
 * Converts between text and QR code images with ZXing. decode reads a data: URL image
 * synchronously and returns the code's text or null. buildQRCode draws the code for the text on a
 * Promise and resolves to a Bitmap, or null when encoding fails.
 */
package browser.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import moe.app.Promise;

import utils.DataUrl;
import utils.MLog;

public class QrCodeUtils {
    /**
     * The requested side of the generated image in pixels.
     */
    private static final int SIZE = 512;

    /**
     * The text of the QR code in a data: URL image, or null when there is none. Runs on the
     * calling thread.
     */
    public static String decode(String dataUrl) {
        byte[] data = DataUrl.parse(dataUrl).decode();
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Bytes that do not decode to an image give null at once.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The pixels are copied row by row with a stride of width, so the bitmap can be recycled
        // right after.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        try {
            // The ARGB pixels become luminance values, HybridBinarizer turns them black or white,
            // and the reader looks for one QR code.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (NotFoundException | ChecksumException | FormatException e) {
            // No code found, a bad checksum and an unreadable format all give the same null
            // result.
            return null;
        }
    }

    /**
     * A black-on-white QR code of the text, SIZE pixels square, made in the background; null
     * when the text does not fit in a QR code.
     */
    public static Promise<Bitmap> buildQRCode(final String text) {
        return Promise.supply(new Supplier<Bitmap>() {
            @Override
            public Bitmap get() {
                Map<EncodeHintType, Object> hints = new HashMap<>();
                // UTF-8 keeps non-ASCII text intact in the code.
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                // A margin of one module keeps a narrow quiet zone around the code.
                hints.put(EncodeHintType.MARGIN, 1);
                try {
                    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
                    // Width and height are read from the matrix rather than taken from SIZE.
                    int width = matrix.getWidth();
                    int height = matrix.getHeight();
                    int[] pixels = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Row-major index: with width 512, the point x=3, y=2 lands at 2*512+3
                            // = 1027.
                            pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        }
                    }
                    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                } catch (WriterException e) {
                    // Too much text for one code.
                    MLog.log(e);
                    return null;
                }
            }
        });
    }
}
