/*
 * The image list is one final ArrayList shared with ImageAdapter, so show replaces its contents in
 * place and only needs to notify when a view exists. A tap on a row takes the bitmap already shown
 * there, writes it as a PNG to a temporary file through Promise, and then has the PhotoView load
 * that file. onBackPressed, from BackReport, hides the PhotoView before Back can close the dialog;
 * onDestroyView drops the view references so a later show touches none of them.
 */
package browser.app;

import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import browser.empty.ImageInfo;
import browser.fragment.DialogFragment;
import browser.list.adapter.BaseAdapter;
import browser.list.adapter.ImageAdapter;
import browser.utils.BackReport;
import browser.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import moe.app.Promise;
import moe.browser.R;
import moe.zalrefen.PhotoView;
import utils.MLog;

/**
 * A page's images (moe.viewImage) one under the other over the whole screen; a tapped image opens
 * in the zoomable PhotoView, which Back closes again.
 */
public class ImageViewDialog extends DialogFragment implements BaseAdapter.OnClickListener, BackReport {
    /**
     * Shared with ImageAdapter; never replaced, only cleared and refilled.
     */
    private final List<ImageInfo> list = new ArrayList<>();
    private ImageAdapter mAdapter;
    private PhotoView mPhotoView;

    /**
     * Shows the images, in place of any shown before.
     */
    public void show(FragmentManager manager, List<ImageInfo> images) {
        list.clear();
        list.addAll(images);
        // Null before the first view and after its destruction; a new adapter reads the list when
        // the view is built.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Hides an image left open from the last show, so the list is seen first.
        if (mPhotoView != null) {
            mPhotoView.setVisibility(View.GONE);
        }
        super.show(manager);
    }

    @Override
    public View onCreateDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_view_image, parent, false);
    }

    @Override
    public void onDialogViewCreated(View view, Bundle savedInstanceState) {
        super.onDialogViewCreated(view, savedInstanceState);
        setRadius(0);
        RecyclerView listView = (RecyclerView) view.findViewById(R.id.listview);
        listView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter gets this very list, which show edits in place.
        listView.setAdapter(mAdapter = new ImageAdapter(list));
        mAdapter.setOnClickListener(this);
        mPhotoView = (PhotoView) view.findViewById(R.id.image);
    }

    @Override
    public boolean useSystemBackground() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter = null;
        mPhotoView = null;
    }

    /**
     * Opens the tapped image, as loaded into its row, in the PhotoView, which reads it from a file.
     */
    @Override
    public void onClick(RecyclerView.Adapter adapter, RecyclerView.ViewHolder vh) {
        Drawable drawable = ((ImageView) vh.itemView).getDrawable();
        // A row whose image has not loaded, or is not a bitmap, ignores the tap.
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // One fixed file name, so each tap overwrites the image written before.
        final File file = new File(FileUtils.getTmpDir(getActivity()), "view_image.png");
        // Kept in a local so the callback uses this view even if onDestroyView clears the field
        // meanwhile.
        final PhotoView photoView = mPhotoView;
        photoView.setVisibility(View.VISIBLE);
        photoView.setMessage("加载中…");
        Promise.supply(new Supplier<Boolean>() {
            @Override
            public Boolean get() {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality 100 is ignored; compress returns false if it
                    // can't write.
                    return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    // An I/O failure is logged and passed to the next step as false.
                    MLog.log(e);
                    return false;
                }
            }
        }).then(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean written) {
                if (written) {
                    photoView.setImage(file.getAbsolutePath());
                } else {
                    photoView.setMessage("图片保存失败");
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes the zoomed image; returning true keeps the dialog open.
        if (mPhotoView != null && mPhotoView.getVisibility() == View.VISIBLE) {
            mPhotoView.setVisibility(View.GONE);
            return true;
        }
        // Nothing to close here; false leaves Back to its usual handling.
        return false;
    }
}
