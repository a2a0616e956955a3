/*
 * Clips the whole view, background and image, to a circle that draw rebuilds from the current size
 * on every frame; setImageBitmap also records its bitmap so getImage can return it.
 */
package moe.zalrefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn, background included, inside the largest circle that fits it. getImage gives
 * back the bitmap last set with setImageBitmap.
 */
public class CircleImageView extends ImageView {
    private final Path mPath = new Path();
    private Bitmap mImage;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Only this setter records the image; after setImageDrawable or setImageResource, getImage
        // still returns the earlier bitmap.
        mImage = bm;
        super.setImageBitmap(bm);
    }

    public Bitmap getImage() {
        return mImage;
    }

    @Override
    public void draw(Canvas canvas) {
        mPath.reset();
        // A 200×120 view gets a circle of radius 60 centred at (100, 60); rebuilding it on each
        // draw means a size change needs no extra step.
        mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the circular clip from reaching whatever the parent draws after
        // this view.
        canvas.save();
        canvas.clipPath(mPath);
        super.draw(canvas);
        canvas.restore();
    }
}
