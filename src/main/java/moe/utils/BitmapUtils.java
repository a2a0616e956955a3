/*
 * Chooses a power-of-two decode sample size from an image's size and a requested minimum size.
 */
package moe.utils;

public class BitmapUtils {

    /**
     * The largest power of two that, as BitmapFactory.Options.inSampleSize, still leaves the
     * image at least reqWidth by reqHeight; 1 when the image is not larger than that.
     */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Both sides must stay at or above the request after halving. For 4000×3000 with a request
        // of 1000×1000, a size of 2 gives 2000×1500 and passes; 4 gives 1000×750, whose height
        // fails, so the result is 2.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
