/*
 * Decodes a QR code from an Android bitmap by wrapping the work in a Supplier handed to
 * Promise.supply. The supplier copies the pixels, recycles the bitmap, and runs ZXing's QR reader
 * over a global-histogram binarization, yielding the decoded text or null.
 */
package browser.utils;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.function.Supplier;

import moe.app.Promise;

public class QrCodeScanner {

    /**
     * The task takes ownership of the bitmap and recycles it when it runs, so callers must not use
     * the bitmap afterwards.
     */
    public static Promise<String> decode(Bitmap bitmap) {
        return Promise.supply(new BitmapQrDecodeTask(bitmap));
    }

    static class BitmapQrDecodeTask implements Supplier<String> {

        private final Bitmap bitmap;

        BitmapQrDecodeTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public String get() {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];

            // A stride equal to the width packs rows with no gaps. The copy must come before the
            // recycle on the next line.
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();

            try {
                QRCodeReader reader = new QRCodeReader();

                RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                GlobalHistogramBinarizer binarizer = new GlobalHistogramBinarizer(source);

                // The Result's toString gives the decoded text.
                return reader.decode(new BinaryBitmap(binarizer)).toString();
            } catch (FormatException | NotFoundException | ChecksumException e) {
                // A missing, malformed or checksum-failing QR code gives null.
                return null;
            }
        }
    }

}
