/*
 * Loads the picture named by the intent's data on a Promise worker thread, downsampled so its
 * longer side is at most MAX_SIZE, and shows it in a CropView; if the picture can't be read, the
 * activity is cancelled at once. CropView keeps one Matrix from bitmap to view coordinates and a
 * frame rectangle in view coordinates, and touch events move or resize that frame within the drawn
 * picture. The Crop menu item maps the frame back through the inverse matrix to bitmap pixels,
 * cuts out that region and returns it as the result.
 */
package moe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

import moe.app.Promise;
import moe.browser.R;

/**
 * Crops the picture of the intent's data to the aspect aspectX:aspectY (extras, square without
 * them). The frame is moved by dragging inside it and resized by dragging a corner. The crop,
 * scaled to outputX×outputY when those are given, comes back as a Bitmap in EXTRA_STREAM.
 */
public class CropActivity extends Activity {
    /**
     * The longest side the picture is decoded at.
     */
    private static final int MAX_SIZE = 2048;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.crop_image);
        Intent intent = getIntent();
        // The aspect extras default to 1, so without them the frame is square; CropView also turns
        // values of 0 or below into 1.
        mCropView = new CropView(this, intent.getIntExtra("aspectX", 1), intent.getIntExtra("aspectY", 1));
        setContentView(mCropView);
        // Decoding runs off the main thread; then delivers the bitmap on the main thread, where
        // views may be touched.
        Promise.supply(new Supplier<Bitmap>() {
            @Override
            public Bitmap get() {
                return load();
            }
        }).then(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) {
                // load returns null on any I/O or runtime failure, so the caller gets a cancelled
                // result instead of a crash.
                if (bitmap == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    mCropView.setBitmap(bitmap);
                }
            }
        });
    }

    private Bitmap load() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A first pass reads only the dimensions, without allocating pixels, so the sample
            // size can be chosen.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The sample size doubles until the longer side fits. For a 5000×3000 picture, 5000/1
            // and 5000/2 exceed 2048 but 5000/4 = 1250 does not, so the picture is decoded at 1/4,
            // about 1250×750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            in = getContentResolver().openInputStream(getIntent().getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return bitmap;
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught as well, so any failure to read the picture ends in
            // null.
            return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected checks for.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.crop).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 0) {
            // The output size extras default to 0, and crop then keeps the cropped region's own
            // size.
            Bitmap crop = mCropView.crop(getIntent().getIntExtra("outputX", 0), getIntent().getIntExtra("outputY", 0));
            // crop is null only while no bitmap has been set; in that case the activity stays
            // open.
            if (crop != null) {
                // The Bitmap travels as a Parcelable extra in the result intent.
                setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_STREAM, crop));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The picture fitted in the view with the crop frame over it.
     */
    static class CropView extends View {
        private final int aspectX, aspectY;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix mMatrix = new Matrix();
        /**
         * Where the picture is drawn, and the frame, both in view coordinates.
         */
        private final RectF mImage = new RectF(), mFrame = new RectF();
        /**
         * Half the side of each corner's touch zone, 24dp in pixels; resize also keeps the frame
         * at least twice this wide when the picture leaves room.
         */
        private final float mTouchSize;
        private Bitmap mBitmap;
        /**
         * The finger position at the previous event, so moves are applied as deltas.
         */
        private float mLastX, mLastY;
        /**
         * While a corner is dragged, the opposite corner, which stays put.
         */
        private float mAnchorX, mAnchorY;
        /**
         * Both are reset on ACTION_DOWN and at most one is then set; together they decide what
         * ACTION_MOVE does.
         */
        private boolean mMoving, mResizing;

        CropView(Context context, int aspectX, int aspectY) {
            super(context);
            this.aspectX = aspectX > 0 ? aspectX : 1;
            this.aspectY = aspectY > 0 ? aspectY : 1;
            mTouchSize = 24 * context.getResources().getDisplayMetrics().density;
            setBackgroundColor(Color.BLACK);
        }

        void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            layoutImage();
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The bitmap may arrive before or after the view is measured, and whichever comes last
            // does the layout. Each layout also resets the frame.
            layoutImage();
        }

        /**
         * Fits the picture in the view and puts the largest frame of the aspect, at 80%, in its
         * middle.
         */
        private void layoutImage() {
            // Needs both a bitmap and a measured view; setBitmap and onSizeChanged each call this
            // method.
            if (mBitmap == null || getWidth() == 0) return;
            // A uniform fit scale: a 2000×1000 bitmap in a 1000×1500 view gives min(0.5, 1.5) =
            // 0.5, so the picture is drawn 1000×500 with its top at (1500 − 500) / 2 = 500.
            float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
            float w = mBitmap.getWidth() * scale, h = mBitmap.getHeight() * scale;
            mImage.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
            // The matrix maps bitmap pixels to view coordinates by scaling, then shifting to the
            // image's top-left corner; crop inverts it.
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(mImage.left, mImage.top);
            // The widest frame of the aspect that fits: a 1000×500 image with aspect 1:1 gives
            // min(1000, 500) = 500, and 0.8 of that is a 400×400 frame.
            float fw = Math.min(w, h * aspectX / aspectY) * 0.8f;
            float fh = fw * aspectY / aspectX;
            mFrame.set(mImage.centerX() - fw / 2, mImage.centerY() - fh / 2, mImage.centerX() + fw / 2, mImage.centerY() + fh / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (mBitmap == null) return;
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            // Translucent black; the four rectangles cover the areas above, below, left and right
            // of the frame, leaving the frame itself undimmed.
            mPaint.setColor(0x99000000);
            canvas.drawRect(0, 0, getWidth(), mFrame.top, mPaint);
            canvas.drawRect(0, mFrame.bottom, getWidth(), getHeight(), mPaint);
            canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
            canvas.drawRect(mFrame.right, mFrame.top, getWidth(), mFrame.bottom, mPaint);
            // The white border is drawn last, over the dimming.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(mFrame, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mBitmap == null) return false;
            float x = event.getX(), y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mResizing = false;
                    mMoving = false;
                    // Corners are tested in turn; when the finger is near several of them, as on a
                    // tiny frame, the last match sets the anchor.
                    float[] xs = {mFrame.left, mFrame.right}, ys = {mFrame.top, mFrame.bottom};
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < 2; j++) {
                            if (Math.abs(x - xs[i]) < mTouchSize && Math.abs(y - ys[j]) < mTouchSize) {
                                mResizing = true;
                                // The anchor is the corner diagonally opposite the one grabbed.
                                mAnchorX = xs[1 - i];
                                mAnchorY = ys[1 - j];
                            }
                        }
                    }
                    // Grabbing a corner wins over moving, even when the touch is also inside the
                    // frame.
                    mMoving = !mResizing && mFrame.contains(x, y);
                    mLastX = x;
                    mLastY = y;
                    // Returning false for a touch outside the frame and its corners means the view
                    // gets no further events from that gesture.
                    return mResizing || mMoving;
                case MotionEvent.ACTION_MOVE:
                    if (mMoving) {
                        // The delta is clamped so the frame stays within the picture: a frame 10
                        // px from the image's left edge can move at most 10 px to the left.
                        float dx = Math.max(mImage.left - mFrame.left, Math.min(mImage.right - mFrame.right, x - mLastX));
                        float dy = Math.max(mImage.top - mFrame.top, Math.min(mImage.bottom - mFrame.bottom, y - mLastY));
                        mFrame.offset(dx, dy);
                        // The finger position is stored even when the move was clamped, so the
                        // next delta is measured from the finger, not from where the frame
                        // stopped.
                        mLastX = x;
                        mLastY = y;
                    } else if (mResizing) {
                        resize(x, y);
                    }
                    invalidate();
                    return true;
            }
            return mMoving || mResizing;
        }

        /**
         * Spans the frame from the anchor to the finger, keeping the aspect, inside the picture
         * and at least a touch target wide.
         */
        private void resize(float x, float y) {
            // The side of the anchor the finger is on decides which way the frame extends, so
            // dragging past the anchor flips the frame.
            float signX = x < mAnchorX ? -1 : 1, signY = y < mAnchorY ? -1 : 1;
            float maxW = signX < 0 ? mAnchorX - mImage.left : mImage.right - mAnchorX;
            float maxH = signY < 0 ? mAnchorY - mImage.top : mImage.bottom - mAnchorY;
            // The larger of the finger's horizontal distance and its vertical distance converted
            // to width sets the size, so the frame follows whichever axis the finger moved further
            // along.
            float w = Math.max(Math.abs(x - mAnchorX), Math.abs(y - mAnchorY) * aspectX / aspectY);
            // Capped by the room, measured as width, between the anchor and the image edges in the
            // chosen direction.
            w = Math.min(w, Math.min(maxW, maxH * aspectX / aspectY));
            // Raised to two touch sizes unless the room is smaller, so the frame stays easy to
            // grab: with mTouchSize 48 and room 500, a width of 30 becomes 96.
            w = Math.max(w, Math.min(mTouchSize * 2, Math.min(maxW, maxH * aspectX / aspectY)));
            float h = w * aspectY / aspectX;
            float ex = mAnchorX + signX * w, ey = mAnchorY + signY * h;
            // min and max put the corners in order, so the RectF stays valid on whichever side of
            // the anchor the finger is.
            mFrame.set(Math.min(mAnchorX, ex), Math.min(mAnchorY, ey), Math.max(mAnchorX, ex), Math.max(mAnchorY, ey));
        }

        /**
         * The picture under the frame, scaled to width×height when both are above 0.
         */
        Bitmap crop(int width, int height) {
            if (mBitmap == null) return null;
            Matrix inverse = new Matrix();
            // The inverse matrix maps the frame from view coordinates back to bitmap pixels.
            mMatrix.invert(inverse);
            RectF rect = new RectF(mFrame);
            inverse.mapRect(rect);
            // Rounded to whole pixels. left and top are kept at 0 or more; width and height are
            // kept at least 1 and at most the pixels remaining to the right and below.
            int left = Math.max(0, Math.round(rect.left)), top = Math.max(0, Math.round(rect.top));
            int w = Math.max(1, Math.min(mBitmap.getWidth() - left, Math.round(rect.width())));
            int h = Math.max(1, Math.min(mBitmap.getHeight() - top, Math.round(rect.height())));
            Bitmap crop = Bitmap.createBitmap(mBitmap, left, top, w, h);
            if (width > 0 && height > 0) {
                // The output takes the shape of width×height, not of the frame, so output extras
                // of a different aspect stretch the crop.
                crop = Bitmap.createScaledBitmap(crop, width, height, true);
            }
            return crop;
        }
    }
}
