/*
 * Loads an image from the launching intent's data URI on a background thread, then lets the user
 * blur it and scale its brightness with two seek bars, rebuilding the preview each time a bar is
 * released. Blurring shrinks the bitmap, runs RenderScript's intrinsic blur on the small copy and
 * scales it back up. Brightness multiplies the RGB channels through a color matrix, in place.
 * Rebuilds hold the activity's monitor because they reuse the canvas, matrix, paint and blurImage
 * fields. Save state makes the result the new base image, and save writes the result as WEBP to
 * the intent's output URI and closes the task.
 */
package moe;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import moe.browser.R;

public class BlurActivity extends Activity implements SeekBar.OnSeekBarChangeListener{
	private ImageView mImageView;
	private SeekBar blurBar,lightBar;
	/**
	 * image is the decoded base bitmap; blurImage is the latest processed result, null until a
	 * rebuild finishes or after save state adopts it.
	 */
	private Bitmap image, blurImage;
	/**
	 * The canvas, matrix and paint are shared by blur, createBitmap and light, so a rebuild reuses
	 * them rather than allocating new ones.
	 */
	private Canvas canvas = new Canvas();
	private Matrix matrix = new Matrix();
	private Paint paint = new Paint();
	private ColorMatrix scaleMatrix = new ColorMatrix();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.blur_view);
		mImageView = findViewById(R.id.blur_image);
		blurBar = findViewById(R.id.blur_blur);
		blurBar.setOnSeekBarChangeListener(this);
		blurBar.setMax(500);
		lightBar = findViewById(R.id.blur_light);
		lightBar.setOnSeekBarChangeListener(this);
		// light divides progress by 250, so 250 is neutral: 0 gives black, 1000 gives four times
		// the brightness.
		lightBar.setMax(1000);
		lightBar.setProgress(250);
		// Turns on anti-aliasing and dithering for every draw on the shared canvas, which smooths
		// the shrink-and-enlarge steps of blur.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
		new LoadThread().start();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,0,0,R.string.save_state).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1,1,1,R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case 0:
				// Needs a live result distinct from the base; the base is recycled and replaced,
				// and both bars reset because the new base already carries the effects.
				if(blurImage != null && blurImage != image && !blurImage.isRecycled()){
					if(!image.isRecycled())	image.recycle();
					image = blurImage;
					blurImage = null;
					blurBar.setProgress(0);
					lightBar.setProgress(250);
				}
				break;
			case 1:
				// A title longer than two characters makes the tap do nothing, so the title set
				// next keeps a second save from starting while it passes this check.
				if(item.getTitle().length() > 2)	break;
				item.setTitle(R.string.processing);
				new SaveThread().start();
				break;
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After a save without edits blurImage and image are the same bitmap; the isRecycled check
		// stops the second recycle.
		if(blurImage != null && !blurImage.isRecycled())	blurImage.recycle();
		if(image != null && !image.isRecycled())	image.recycle();
	}
	
	@Override public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {}
	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		new Thread(){
			@Override
			public void run() {
				// Runs started from either bar are serialized, since they share the canvas, matrix,
				// paint and blurImage, so one replace finishes before the next begins. The bitmap
				// shown until then is recycled only once the new one has replaced it in the view.
				// Until the new one is made, save state finds no blurImage to take, so it recycles
				// no image that this run still draws from.
				synchronized (BlurActivity.this) {
					final Bitmap shown = blurImage;
					blurImage = null;
					final Bitmap made = light(blur(image, blurBar.getProgress()), lightBar.getProgress());
					blurImage = made;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							mImageView.setImageBitmap(made);
							if (shown != null && !shown.isRecycled()) {
								shown.recycle();
							}
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Progress 0 still returns a copy, so light can draw into it without changing image. Progress
	 * 255 gives scale 0.5 and radius 12.5; progress 500 gives scale about 0.02 and radius about
	 * 24.5, inside the intrinsic's 25 limit.
	 */
	public Bitmap blur(Bitmap srcBitmap, int progress){
		if (progress == 0) {
			return createBitmap(srcBitmap, 1f);
		} else {
			float scale = 1f - progress / 510f;
			Bitmap smallBitmap = createBitmap(srcBitmap, scale);//长宽向缩小
			RenderScript rs = RenderScript.create(this);
			Allocation input = Allocation.createFromBitmap(rs, smallBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, input.getType());
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius((1f - scale) * 25f);
			script.setInput(input);
			script.forEach(output);
			// The blurred pixels are written back into smallBitmap, which is then enlarged and
			// recycled.
			output.copyTo(smallBitmap);
			input.destroy();
			output.destroy();
			script.destroy();
			rs.destroy();
			// Enlarging the tiny blurred copy to the source size adds further softening on top of
			// the kernel.
			Bitmap final_bitmap = createBitmap(smallBitmap, srcBitmap.getWidth(), srcBitmap.getHeight());//恢复大小
			smallBitmap.recycle();
			return final_bitmap;
		}
    }
	
	private Bitmap createBitmap(Bitmap src, float scale){
		// Dimensions are truncated: a 1000-pixel width at scale 0.5 gives 500.
		Bitmap dst = Bitmap.createBitmap((int)(src.getWidth() * scale),(int)(src.getHeight() * scale),Bitmap.Config.ARGB_8888);
		canvas.setBitmap(dst);
		matrix.setScale(scale,scale);
		canvas.drawBitmap(src,matrix,null);
		return dst;
	}
	
	private Bitmap createBitmap(Bitmap src, int width,int height){
		Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(dst);
		// Separate x and y factors make src fill exactly width by height.
		matrix.setScale(width / (float)(src.getWidth()),height / (float)(src.getHeight()));
		canvas.drawBitmap(src,matrix,null);
		return dst;
	}

	/**
	 * Draws src onto itself through the filter and returns the same bitmap. At 500 the factor is
	 * 2, so a channel of 100 becomes 200 and 200 clamps to 255. Alpha keeps factor 1.
	 */
	private Bitmap light (Bitmap src, int light){
		float scale = light / 250f;
		scaleMatrix.setScale(scale, scale, scale, 1f);
		canvas.setBitmap(src);
		paint.setColorFilter(new ColorMatrixColorFilter(scaleMatrix));
		canvas.drawBitmap(src, 0f, 0f, paint);
		return src;
	}
	
	/**
	 * Performs the same rebuild as onStopTrackingTouch, reaching the activity through an explicit
	 * reference.
	 */
	static class BlurThread extends Thread{
		private final BlurActivity activity;
		private final SeekBar seekBar;
		@Override
		public void run() {
			synchronized (activity) {
				final Bitmap shown = activity.blurImage;
				activity.blurImage = null;
				final Bitmap made = activity.light(activity.blur(activity.image, activity.blurBar.getProgress()), activity.lightBar.getProgress());
				activity.blurImage = made;
				activity.runOnUiThread(new BlurShowTask(shown, made));
			}
				
		}

		BlurThread(BlurActivity activity, SeekBar bar) {
			this.activity = activity;
			this.seekBar = bar;
		}
		class BlurShowTask implements Runnable{
			private final BlurThread thread = BlurThread.this;
			private final Bitmap shown, made;
			BlurShowTask(Bitmap shown, Bitmap made) {
				this.shown = shown;
				this.made = made;
			}
			@Override
			public void run() {
				// The old bitmap is recycled only after the view has switched to the new one.
				thread.activity.mImageView.setImageBitmap(made);
				if (shown != null && !shown.isRecycled()) {
					shown.recycle();
				}
			}
		}
	}
	
	class LoadThread extends Thread{
		private final BlurActivity activity = BlurActivity.this;
		@Override
		public void run() {
			try {
				// A FileNotFoundException is swallowed, leaving image null and the view empty.
				activity.image = BitmapFactory.decodeFileDescriptor(activity.getContentResolver().openFileDescriptor(activity.getIntent().getData(), "r").getFileDescriptor());
				// The view must be set on the UI thread, so the decoded bitmap is handed over
				// through runOnUiThread.
				activity.runOnUiThread(new ShowImageTask());
			} catch (FileNotFoundException e) {}
		}
		class ShowImageTask implements Runnable{
			private final LoadThread loader = LoadThread.this;
			@Override
			public void run() {
				loader.activity.mImageView.setImageBitmap(loader.activity.image);
			}
				
		}
		
	}

	class SaveThread extends Thread{
		private final BlurActivity activity = BlurActivity.this;
		@Override
		public void run() {
			// Without edits the unmodified base image is what gets written.
			if(activity.blurImage == null)	activity.blurImage = activity.image;
			try {
				OutputStream stream = activity.getContentResolver().openOutputStream((Uri) activity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
				boolean written = activity.blurImage.compress(Bitmap.CompressFormat.WEBP, 90, stream);
				stream.flush();
				stream.close();
				// A failed write leaves the result cancelled, so the caller does not take it as saved.
				if (written) activity.setResult(RESULT_OK);
			} catch (IOException e) {}
			// The task closes whether or not the write succeeded.
			activity.finishAndRemoveTask();
		}
	}
}
