/*
 * Shows images in a vertical list, with one full-width ProportionImageView per ImageInfo. Each
 * bind sizes the view from the stored width and height, then loads the source through Mpi. When a
 * Drawable arrives, its intrinsic size is written back to the ImageInfo, so later binds of that
 * row start from the loaded size.
 */
package browser.list.adapter;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import browser.empty.ImageInfo;
import browser.widget.ProportionImageView;

import java.util.List;

import moe.zendatix.Listener;
import moe.zendatix.Mpi;

public class ImageAdapter extends BaseAdapter<ImageAdapter.ImageHolder> {

    private List<ImageInfo> list;

    public ImageAdapter(List<ImageInfo> list) {
        this.list = list;
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @Override
    public void onBindViewHolder(ImageHolder vH, final int index) {
        // Reads the item at the holder's adapter position rather than at the index argument.
        final ImageInfo info = list.get(vH.getAdapterPosition());
        vH.image.setSize(info.getWidth(), info.getHeight());
        Mpi.$(vH.image).load(info.getSrc()).execute()
                .listener(new Listener() {
                    @Override
                    public void onResourceReady(Object o) {
                        // Only Drawable results update the stored size; any other resource type is
                        // ignored.
                        if(o instanceof Drawable) {
                            Drawable d = (Drawable) o;
                            info.setWidth(d.getIntrinsicWidth());
                            info.setHeight(d.getIntrinsicHeight());
                        }
                    }
                })
                .errorInfo().into(vH.image);
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder's view is the image view itself, with no inflated layout.
        return new ImageHolder(new ProportionImageView(parent.getContext()));
    }

    public class ImageHolder extends ViewHolder {

        ProportionImageView image;

        ImageHolder(View v) {
            super(v);
            // Fills the list's width and wraps the height, so the image's proportions set the row
            // height.
            v.setLayoutParams(
                    new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            image = (ProportionImageView) v;
        }
    }
}
