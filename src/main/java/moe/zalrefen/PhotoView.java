/*
 * Shows one image that can be panned, flung, pinch-zoomed and double-tap zoomed, decoding it
 * through a BitmapRegionDecoder when one can be built. checkPoint decodes the whole image as a
 * background bitmap and places it with bmatrix at the first preset scale. Touches, flings and the
 * two animators all edit bmatrix, and most of them edit foreMatrix in step. When every animation
 * and fling has stopped, AnimeListener posts a decode of only the visible region at the current
 * zoom. That sharper tile is drawn over the background until the next movement drops it. The
 * shared matrix array is scratch space, so its values are valid only right after a getValues call.
 */
package moe.zalrefen;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import browser.utils.ContextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import utils.AnimatorListener;
import moe.utils.BitmapUtils;

/**
 * 最简单的图片缩放器
 */
public class PhotoView extends View implements
        ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        ValueAnimator.AnimatorUpdateListener {
    //初始化一些参数
    private float scale = 1;
    /**
     * Maps background bitmap pixels to view pixels; its scale and translation are the only record
     * of the current zoom and pan.
     */
    private Matrix bmatrix = new Matrix();
    /**
     * Scratch array for bmatrix values, shared by every method, so each one re-reads it with
     * getValues before use.
     */
    private float matrix[] = new float[9];
    /**
     * Maps the sharp tile onto the view; rebuilt from scratch each time a tile is decoded.
     */
    private Matrix foreMatrix=new Matrix();
    /**
     * Index of the last preset in scaleMode used by double tap; onDoubleTap sets it to -1 after
     * the third preset so the next increment wraps to 0.
     */
    private int mode = 0;
    /**
     * Bounds that checkImagePosition keeps the image inside; it is resized to the view on each
     * layout.
     */
    private RectF viewRectf = new RectF();

    private TypeEvaluator mTypeEvaluator = new PositionEvaluator();
    private Paint mPaint = new Paint();

    /**
     * The background is the whole image; the fore bitmap is the sharper visible tile, or null
     * while anything moves.
     */
    private Bitmap backgroundBitmap, foreBitmap;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private OverScroller mOverScroller;
    /**
     * anime animates the pan back into bounds, and scaleAnime animates double-tap zoom; both feed
     * onAnimationUpdate, which tells them apart by identity.
     */
    private ValueAnimator anime, scaleAnime;
    private DrawFilter filter;

    /**
     * Three absolute scales that double tap cycles through, filled by checkPoint from the image
     * and view sizes.
     */
    private float scaleMode[] = new float[3];

    private BitmapFactory.Options options;
    /**
     * Region rect in original image pixels, reused for the full-image decode and for each tile.
     */
    private Rect imageRect;
    /**
     * Pixel size of the original image, read by a bounds-only decode in setImage.
     */
    private int width, height;
    private String msg;
    /**
     * Pivot of the double-tap zoom, kept so every frame of scaleAnime scales about the same point.
     */
    private float focusX, focusY;
    /**
     * True during a pinch; onDraw then skips the tile.
     */
    private boolean scaling, scrollTrigger, flingTrigger;
    private BitmapRegionDecoder mBitmapRegionDecoder;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without this onDraw would not be called.
        setWillNotDraw(false);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setOnDoubleTapListener(this);
        // Long press is turned off so holding a finger down still leads to scrolling.
        mGestureDetector.setIsLongpressEnabled(false);

        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        //使用抗锯齿效果
        imageRect = new Rect();
        filter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        /*
            回弹定位动画
         */
        anime = new ValueAnimator();
        // Default snap duration; onTouchEvent and computeScroll set it again before each snap.
        anime.setDuration(150);
        anime.addUpdateListener(this);
        anime.addListener(new AnimeListener());
        /*
            双击更改缩放时间
         */
        scaleAnime = new ValueAnimator();
        scaleAnime.setDuration(300);
        scaleAnime.addUpdateListener(this);
        scaleAnime.addListener(new AnimeListener());

        /*
            惯性滑动
         */
        mOverScroller = new OverScroller(context);

        // 初始化文本样式
        mPaint.setColor(ContextUtils.getAttrColor(context, android.R.attr.textColorPrimary));
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));


    }


    /**
     * 资源回收
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After detach both bitmaps and the decoder are gone, so a later layout finds nothing to
        // decode and setImage must be called again.
        if (foreBitmap != null && !foreBitmap.isRecycled()) {
            foreBitmap.recycle();
        }
        foreBitmap = null;
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
        }
        backgroundBitmap = null;
        if (mBitmapRegionDecoder != null && !mBitmapRegionDecoder.isRecycled()) {
            mBitmapRegionDecoder.recycle();
        }
        mBitmapRegionDecoder = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers on each axis, whatever the spec mode.
        int wi = MeasureSpec.getSize(widthMeasureSpec);
        int hi = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(wi, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(hi, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each layout calls checkPoint, which decodes the background again and resets zoom and pan
        // to the first preset.
        viewRectf.set(0, 0, getWidth(), getHeight());//set view size
        checkPoint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundBitmap != null) {
            // The tile is drawn on top of the background with its own matrix, so the blurry
            // background shows wherever the tile does not reach.
            canvas.setDrawFilter(filter);
            //draw background
            if (backgroundBitmap != null)
                canvas.drawBitmap(backgroundBitmap, bmatrix, null);
            //draw foreground
            if (foreBitmap != null && !scaling)
                canvas.drawBitmap(foreBitmap, foreMatrix, null);
        } else if (msg != null) {
            // Centres the message on the x axis and puts its baseline at half the height.
            float x = (canvas.getWidth() - mPaint.measureText(msg)) / 2;
            //显示提示信息
            canvas.drawText(msg, x, canvas.getHeight() / 2, mPaint);
        }
    }

    /**
     * 重定位图片的位置
     */
    private void checkImagePosition(RectF rect, boolean anim) {
        // Moves the image so it does not leave gaps inside rect, either straight away or by
        // starting the anime pan.
        if (backgroundBitmap == null) {
            return;
        }

        //获取背景图片矩阵参数
        bmatrix.getValues(matrix);
        float cWidth = backgroundBitmap.getWidth() * matrix[Matrix.MSCALE_X];
        float cHeight = backgroundBitmap.getHeight() * matrix[Matrix.MSCALE_Y];
        float sx = matrix[Matrix.MTRANS_X];
        float sy = matrix[Matrix.MTRANS_Y];
        float dx = sx, dy = sy;
        // An axis larger than rect is pulled only if an edge has come inward: with rect width
        // 1080, width 2000 and sx 50, dx becomes 0.
        if (cWidth > rect.width()) {
            if (sx > rect.left) {
                dx = rect.left;
            } else {
                if (sx + cWidth < rect.right) {
                    dx = rect.right - cWidth;
                }
            }
        } else {
            // An axis that fits is centred: width 800 in 1080 gives dx = 140.
            dx = rect.left + (rect.width() - cWidth) / 2.0f;
        }
        if (cHeight > rect.height()) {
            if (sy > rect.top) {
                dy = rect.top;
            } else {
                if (sy + cHeight < rect.bottom) {
                    dy = rect.bottom - cHeight;
                }
            }
        } else {
            dy = rect.top + (rect.height() - cHeight) / 2.0f;
        }
        if (anim) {
            // Each array holds the start and end of one axis, which is the layout
            // PositionEvaluator expects.
            anime.setObjectValues(new float[]{sx, dx}, new float[]{sy, dy});
            anime.setEvaluator(mTypeEvaluator);
            anime.start();
        } else {
            // Moves both matrices by the same offset so the tile stays aligned with the
            // background.
            bmatrix.getValues(matrix);
            float px = dx - matrix[Matrix.MTRANS_X], py = dy - matrix[Matrix.MTRANS_Y];
            bmatrix.postTranslate(px, py);
            foreMatrix.postTranslate(px, py);
        }
    }


    public float getMinScale() {
        // Half the scale at which the whole image fits: view 1080x1920 with a 4000x3000 image
        // gives min(0.27, 0.64) × 0.5 = 0.135.
        return Math.min(getWidth() / (width * scale), getHeight() / (height * scale)) * 0.5f;
    }

    public float getMaxScale() {
        // Twice the larger of view and image size over image size on each axis; the same example
        // gives max(2, 2) = 2.
        return Math.max(Math.max(getWidth(), width) * 2 / (width * scale), Math.max(getHeight(), height) * 2 / (height * scale));
    }

    public Bitmap getBitmap(Rect rect, float scale) {
        // Returns null while no decoder exists; otherwise it sets the shared options' sample size
        // from scale before decoding.
        if (mBitmapRegionDecoder == null) {
            return null;
        }
        options.inSampleSize = PhotoView.calculateInSampleSize(width, height, scale);
        return mBitmapRegionDecoder.decodeRegion(rect, options);
    }

    public void setImage(String path) {
        // A null path drops only the decoder; the current background stays on screen.
        if (path == null) {
            if (mBitmapRegionDecoder != null) {
                mBitmapRegionDecoder.recycle();
            }
            mBitmapRegionDecoder = null;
            return;
        }
        try {
            // If the file cannot be opened, the exception is swallowed and the view keeps its
            // current state.
            ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(
                    Uri.fromFile(new File(path)), "r");
            setImage(descriptor.getFileDescriptor());
        } catch (FileNotFoundException e) {
        }
    }

    public void setMessage(String msg) {
        this.msg = msg;
        invalidate();
    }

    public void setImage(FileDescriptor descriptor) {
        // Clearing the message lets onDraw fall back to drawing the new image.
        msg = null;
        // The sharp tile belongs to the previous image.
        foreBitmap = null;
        if (mBitmapRegionDecoder != null) {
            mBitmapRegionDecoder.recycle();
        }
        mBitmapRegionDecoder = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, and a non-positive size below marks the image
        // as unreadable.
        options.inJustDecodeBounds = true;
        //获取图片参数
        BitmapFactory.decodeFileDescriptor(descriptor, null, options);
        width = options.outWidth;
        height = options.outHeight;
        if (width > 0 && height > 0) {
            try {
                // A region decoder lets checkPoint and the tile decode read parts of the image at
                // a chosen sample size.
                mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(descriptor, false);
            } catch (IOException e) {
                // If no region decoder can be made, the whole file is decoded once, and checkPoint
                // keeps that bitmap because the decoder stays null.
                backgroundBitmap = BitmapFactory.decodeFileDescriptor(descriptor);
            }
            checkPoint();
            invalidate();
        } else {
            // The previous image goes, so the failure message is drawn in its place.
            backgroundBitmap = null;
            setMessage("图片解码失败");
        }
    }

    private void checkPoint() {
        // Does nothing until the view is shown; onLayout calls it again later.
        if (isShown()) {
            imageRect.set(0, 0, width, height);
            // The old background is recycled before a fresh full-image decode replaces it.
            if (mBitmapRegionDecoder != null) {
                if (backgroundBitmap != null) backgroundBitmap.recycle();
                backgroundBitmap = getBitmap(imageRect, scale);
            }
            // With no background nothing can be drawn or touched, so the decoder is dropped too.
            if (backgroundBitmap == null) {
                if (mBitmapRegionDecoder != null) mBitmapRegionDecoder.recycle();
                mBitmapRegionDecoder = null;
                return;
            }
            //此处处理放大缩小
            if (width < getWidth() && height < getHeight()) {
                scaleMode[0] = 1f;//最小倍速为1
                float w = (float) getWidth() / width;
                float h = (float) getHeight() / height;
                if (w < h) {
                    scaleMode[1] = w;
                    scaleMode[2] = h;
                } else {
                    scaleMode[1] = h;
                    scaleMode[2] = w;
                }
            } else {
                // A larger image starts fitted, then fills the view, then goes to its own size:
                // 4000x3000 in 1080x1920 gives 0.27, 0.64, 1.
                float w = (float) getWidth() / width;
                float h = (float) getHeight() / height;
                if (w < h) {
                    scaleMode[0] = w;
                    scaleMode[1] = h;
                    scaleMode[2] = 1f;
                } else {
                    scaleMode[0] = h;
                    scaleMode[1] = w;
                    scaleMode[2] = 1f;
                }
            }
            // Scales about the image centre, then moves that centre to the view centre.
            mode = 0;
            bmatrix.setScale(scaleMode[mode], scaleMode[mode], width / 2.0f, height / 2.0f);
            bmatrix.postTranslate((getWidth() - width) / 2.0f, (getHeight() - height) / 2.0f);
        }
    }

    public static int calculateInSampleSize(int originWidth, int originHeight, float scale) {

        // Target size is the original scaled and truncated: 4000x3000 at 0.25 asks for 1000x750.
        return BitmapUtils.calculateInSampleSize(originWidth, originHeight, (int) (originWidth * scale), (int) (originHeight * scale));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without an image leaves touches to the parent.
        if (backgroundBitmap == null) {
            return false;
        }
        // Both detectors see every event, so a pan and a pinch can be tracked from the same
        // stream.
        boolean gestureHandled = mGestureDetector.onTouchEvent(event);
        boolean scaleHandled = mScaleGestureDetector.onTouchEvent(event);

        // An up or cancel that the gesture detector handled, such as a tap or an accepted fling,
        // skips this snap; computeScroll snaps once the fling ends.
        if (!gestureHandled && (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_UP)) {
            if (!scaleAnime.isRunning()) {
                anime.setDuration(300);
                checkImagePosition(viewRectf, true);
            }
        }
        return gestureHandled || scaleHandled;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        focusX = event.getX();
        focusY = event.getY();
        bmatrix.getValues(matrix);
        // Animates from the current absolute scale to the next preset: from mode 0 it goes to
        // scaleMode[1], then scaleMode[2], then back to scaleMode[0].
        scaleAnime.setFloatValues(matrix[Matrix.MSCALE_X], scaleMode[++mode]);
        if(mode==2) mode=-1;
        scaleAnime.start();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // A new touch stops a running fling where it is.
        if (!mOverScroller.isFinished()) {
            mOverScroller.abortAnimation();
        }
        scrollTrigger = false;
        flingTrigger = false;
        // Claims the gesture until onScroll finds the image too narrow to pan.
        getParent().requestDisallowInterceptTouchEvent(true);

        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

        //拖动图片
        bmatrix.getValues(matrix);
        // Scaled size of the image in view pixels decides which axes may pan.
        float cWidth = backgroundBitmap.getWidth() * matrix[Matrix.MSCALE_X];
        float cHeight = backgroundBitmap.getHeight() * matrix[Matrix.MSCALE_Y];
        // When the image fits across, the horizontal move is cancelled and the parent may take the
        // swipe again.
        if (cWidth <= getWidth()) {
            distanceX = 0;
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (cHeight <= getHeight()) {
            distanceY = 0;
        }

        // The distances are previous minus current positions, so negating them makes the image
        // follow the finger.
        bmatrix.postTranslate(-distanceX, -distanceY);
        foreMatrix.postTranslate(-distanceX, -distanceY);
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        // Panning makes the tile stale, so it is freed before the fling starts.
        if (foreBitmap != null && !foreBitmap.isRecycled()) {
            foreBitmap.recycle();
        }
        foreBitmap = null;
        //加入惯性滑动
        bmatrix.getValues(matrix);
        float sx = matrix[Matrix.MTRANS_X];
        float sy = matrix[Matrix.MTRANS_Y];
        int cWidth = (int) (backgroundBitmap.getWidth() * matrix[Matrix.MSCALE_X]);
        int cHeight = (int) (backgroundBitmap.getHeight() * matrix[Matrix.MSCALE_Y]);

        // When the image covers the whole view, both axes fling between the right or bottom edge
        // meeting the view and a 50 px inward overshoot.
        if (!(sx > 0 || sy > 0 || (cWidth + sx) < getWidth() || (cHeight + sy) < getHeight())) {
            mOverScroller.fling((int) sx, (int) sy, (int) velocityX, (int) velocityY, getWidth() -
                    cWidth, 50, getHeight() - cHeight, 50);
            postInvalidateOnAnimation();
            return true;
        }
        // When it covers only horizontally, the y range is pinned to sy so only x moves.
        if (sx < 0 && (cWidth + sx) > getWidth()) {
            mOverScroller.fling((int) sx, (int) sy, (int) velocityX, 0, getWidth() - cWidth, 50,
                    (int) sy, (int) sy);
            postInvalidateOnAnimation();
            return true;
        }
        // When it covers only vertically, the x range is pinned to sx.
        if (sy < 0 && (cHeight + sy) > getHeight()) {
            mOverScroller.fling((int) sx, (int) sy, 0, (int) velocityY, (int) sx, (int) sx, getHeight() - cHeight, 50);
            postInvalidateOnAnimation();
            return true;
        }
        return false;
    }

    @Override
    //惯性测定到滚动位置
    public void computeScroll() {
        // Copies the scroller position into the background translation on each frame; foreMatrix
        // is left alone because onFling dropped the tile.
        if (!mOverScroller.isFinished() && mOverScroller.computeScrollOffset()) {
            bmatrix.getValues(matrix);
            matrix[Matrix.MTRANS_X] = mOverScroller.getCurrX();
            matrix[Matrix.MTRANS_Y] = mOverScroller.getCurrY();
            bmatrix.setValues(matrix);
            postInvalidateOnAnimation();
            // A finished fling may have overshot by up to 50 px, so a short snap pulls the image
            // back.
            if (mOverScroller.isFinished()) {
                anime.setDuration(150);
                checkImagePosition(viewRectf, true);
            }
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        //缩放
        float scale = detector.getScaleFactor();
        bmatrix.getValues(matrix);
        float csx = matrix[Matrix.MSCALE_X];
        // Limits in absolute scale; the same example view and image give 0.135 and 2.
        float minScale = Math.min(Math.min(getWidth(), width) * 0.5f / (width * this.scale), Math.min(getHeight(), height) * 0.5f / (height * this.scale));
        float maxScale = Math.max(Math.max(getWidth(), width) * 2 / (width * this.scale), Math.max(getHeight(), height) * 2 / (height * this.scale));

        // The step is cut so the result lands exactly on a limit: a scale of 1.9 with factor 1.2
        // becomes a factor of 2/1.9 ≈ 1.05.
        if (csx * scale < minScale) {
            scale = minScale / csx;
        } else if (csx * scale > maxScale) {
            scale = maxScale / csx;
        }

        bmatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
        foreMatrix.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        getParent().requestDisallowInterceptTouchEvent(true);
        // Marks a pinch so onDraw hides the tile until it ends.
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scaling = false;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The anime pan sets the translation directly and moves only bmatrix, since the tile was
        // dropped when it started.
        if (animation != scaleAnime) {
            float[] value = (float[]) animation.getAnimatedValue();
            bmatrix.getValues(matrix);
            matrix[Matrix.MTRANS_X] = value[0];
            matrix[Matrix.MTRANS_Y] = value[1];
            bmatrix.setValues(matrix);
        } else {
            bmatrix.getValues(matrix);
            // Turns the animated absolute scale into a relative step: going from 0.27 to 0.5 gives
            // a postScale of about 1.85.
            float scale = (Float) animation.getAnimatedValue() / matrix[Matrix.MSCALE_X];
            bmatrix.postScale(scale, scale, focusX, focusY);
            foreMatrix.postScale(scale, scale, focusX, focusY);
            // Re-clamps every frame so zooming about the tap point never opens gaps.
            checkImagePosition(viewRectf, false);
        }
        postInvalidateOnAnimation();
    }

    class PositionEvaluator implements TypeEvaluator<float[]> {
        @Override
        public float[] evaluate(float fraction, float[] startValue, float[] endValue) {
            // startValue carries x from and to, and endValue carries y from and to; the result is
            // the current {x, y}.
            return new float[]{startValue[0] + (startValue[1] - startValue[0]) * fraction,
                    endValue[0] + (endValue[1] - endValue[0]) * fraction};
        }
    }

    class AnimeListener extends AnimatorListener {
        @Override
        public void onAnimationEnd(Animator animation) {
            // A tile is decoded only once nothing is moving, and the posted task checks again
            // after its decode.
            if (!mOverScroller.isFinished() || scaleAnime.isRunning() || anime.isRunning()) {
                return;
            }
            // Runs on the main thread, in turn with the touches, layouts and loads that change the
            // matrix, bitmaps and decoder it reads; a failed load or a detach in between leaves no
            // image to decode.
            post(new Runnable() {
                @Override
                public void run() {
                    if (backgroundBitmap == null) {
                        return;
                    }
                    bmatrix.getValues(matrix);
                    float cWidth = backgroundBitmap.getWidth() * matrix[Matrix.MSCALE_X];
                    float cHeight = backgroundBitmap.getHeight() * matrix[Matrix.MSCALE_Y];

                    // Displayed size per original image pixel, for example 8000/4000 = 2.
                    float scale = cWidth / width;
                    float sx = 0, sy = 0;
                    // A left edge past the view crops the region: a translation of -1000 at scale
                    // 2 starts it at image x 500, and the tile is then drawn from x 0.
                    if (matrix[Matrix.MTRANS_X] < 0) {
                        imageRect.left = -Math.round(matrix[Matrix.MTRANS_X] / scale);
                    } else {
                        imageRect.left = 0;
                        sx = matrix[Matrix.MTRANS_X];
                    }
                    // A right edge past the view ends the region at the view edge: (1080 + 1000)/2
                    // = 1040 in image pixels.
                    if (matrix[Matrix.MTRANS_X] + cWidth > getWidth()) {
                        imageRect.right = Math.round((getWidth() - matrix[Matrix.MTRANS_X]) / scale);
                    } else {
                        imageRect.right = width;
                    }
                    if (matrix[Matrix.MTRANS_Y] < 0) {
                        imageRect.top = -Math.round(matrix[Matrix.MTRANS_Y] / scale);
                    } else {
                        imageRect.top = 0;
                        sy = matrix[Matrix.MTRANS_Y];
                    }
                    if (matrix[Matrix.MTRANS_Y] + cHeight > getHeight()) {
                        imageRect.bottom = Math.round((getHeight() - matrix[Matrix.MTRANS_Y]) / scale);
                    } else {
                        imageRect.bottom = height;
                    }
                    System.gc();
                    foreBitmap = getBitmap(imageRect, scale);
                    //确定动画是否停止运动
                    if (scaleAnime.isRunning() || anime.isRunning() || !mOverScroller.isFinished()) {
                        // A movement started during the decode would leave the tile misplaced, so
                        // it is dropped.
                        foreBitmap = null;
                    }
                    if (foreBitmap != null) {
                        // Stretches the possibly subsampled tile to region size times scale in
                        // view pixels, then offsets it to where the uncropped edge lies.
                        foreMatrix.setScale(imageRect.width() * scale / foreBitmap.getWidth(),
                                imageRect.height() * scale / foreBitmap.getHeight());
                        foreMatrix.postTranslate(sx, sy);
                    }
                    postInvalidateOnAnimation();
                }
            });
        }

        @Override
        public void onAnimationStart(Animator animation) {
            foreBitmap = null;
            postInvalidateOnAnimation();
        }
    }
}
