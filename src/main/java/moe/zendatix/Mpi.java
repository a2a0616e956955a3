/*
 * Builds an image load step by step: load sets the address, and execute decodes it off the main
 * thread through Promise.supply and delivers the result through then. into binds the view by
 * tagging it with this Mpi and clearing it. The delivery reads the target and the tag only when
 * the image arrives. listener and errorInfo change what happens to a loaded or failed image.
 */
package moe.zendatix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

import moe.app.Promise;
import okhttp3.Request;
import okhttp3.Response;
import utils.DataUrl;
import utils.MLog;
import utils.OkHttp;

/**
 * Loads an image into an ImageView off the main thread:
 * {@code Mpi.$(view).load(src).execute().listener(l).errorInfo().into(view)}. The address may be
 * http(s), data:, file: or content:. A view given to a later load shows only that load's image.
 */
public class Mpi {
    private final Context context;
    private String src;
    private Listener listener;
    private boolean errorInfo;
    private ImageView target;

    private Mpi(Context context) {
        this.context = context;
    }

    public static Mpi $(View view) {
        return new Mpi(view.getContext());
    }

    public Mpi load(String src) {
        this.src = src;
        return this;
    }

    /**
     * Starts loading; the image reaches the view given to into, on the main thread.
     */
    public Mpi execute() {
        // Copied into a local so that a later load() on this object cannot change the address
        // being fetched.
        final String src = this.src;
        Promise.supply(new Supplier<Drawable>() {
            @Override
            public Drawable get() {
                // try-with-resources closes the stream, an HTTP body included, whether decoding
                // succeeds or not.
                try (InputStream in = open(src)) {
                    // Data that is not an image decodes to a null bitmap and is handled like a
                    // failure.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
                } catch (Exception e) {
                    MLog.log(e);
                    return null;
                }
            }
        }).then(new Consumer<Drawable>() {
            @Override
            public void accept(Drawable drawable) {
                // The view was given to a later load meanwhile.
                if (target == null || target.getTag() != Mpi.this)
                    return;
                if (drawable != null) {
                    // The listener hears of the image just before it is set, and not at all on
                    // failure.
                    if (listener != null)
                        listener.onResourceReady(drawable);
                    target.setImageDrawable(drawable);
                } else if (errorInfo) {
                    target.setImageDrawable(new ErrorDrawable(context, "图片加载失败"));
                }
            }
        });
        return this;
    }

    public Mpi listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * A failed load shows a grey box saying so, instead of leaving the view empty.
     */
    public Mpi errorInfo() {
        errorInfo = true;
        return this;
    }

    public void into(ImageView view) {
        target = view;
        // The tag marks the view as this load's; a later Mpi given the same view replaces the tag,
        // and this load's result is then dropped.
        view.setTag(this);
        // Clears any earlier image so it is not shown while this load runs.
        view.setImageDrawable(null);
    }

    private InputStream open(String src) throws Exception {
        // Only data, http and https are handled here; file:, content: and any other scheme go to
        // the ContentResolver.
        Uri uri = Uri.parse(src);
        String scheme = uri.getScheme();
        if ("data".equals(scheme)) {
            return new ByteArrayInputStream(DataUrl.parse(src).decode());
        }
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Response response = OkHttp.execute(new Request.Builder().url(src).build());
            return response.body().byteStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    private static class ErrorDrawable extends ColorDrawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String text;
        private final int size;

        ErrorDrawable(Context context, String text) {
            super(Color.LTGRAY);
            this.text = text;
            // 96 dp tall, so the error box has height even in a wrap_content view; without an
            // intrinsic width it takes the width of the view.
            size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics());
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics()));
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // The text's baseline sits at the centre, so the text appears just above the middle.
            canvas.drawText(text, getBounds().centerX(), getBounds().centerY(), paint);
        }
    }
}
