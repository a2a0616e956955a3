/*
 * Lists the entries of a directory with an extra ".." row at position 0, so every adapter position
 * is one more than its list index. getItem and getItemViewType subtract one to map positions back.
 * The view type is a layout id: R.id.grid gives an image holder whose logo loads a thumbnail
 * through Mpi, and any other value gives a text holder. Clicks and long clicks on every row,
 * including "..", go to a single ClickListener that receives the holder. setViewType only stores
 * the type, so rows already bound keep their layout until the caller refreshes the adapter.
 */
package browser.list.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import browser.empty.FileEmpty;
import browser.utils.MimeTypes;

import java.util.List;

import moe.browser.R;
import moe.zendatix.Mpi;

import utils.FlowUtil;

public class FileManagerAdapter extends RecyclerView.Adapter<FileManagerAdapter.ViewHolder> {

    private ClickListener clickListener;
    /**
     * Starts as the list layout; files switch to the image layout only when this is set to
     * R.id.grid.
     */
    private int fileViewType = R.id.list;

    public FileManagerAdapter(List<FileEmpty> list) {
        this.list = list;
    }

    public void setViewType(int id) {
        this.fileViewType = id;
    }

    public int getItemCount() {
        // One extra for the ".." row, so an empty directory still shows one row.
        return list.size() + 1;
    }

    public FileEmpty getItem(int position) {
        // Position 1 maps to index 0; position 0 would read index -1 and throw, so callers must
        // skip the ".." row.
        return list.get(position - 1);
    }

    public void onBindViewHolder(ViewHolder vH, int index) {
        // Reads the holder's adapter position rather than the index argument.
        int position = vH.getAdapterPosition();
        if(position == 0) {
            vH.title.setText("..");
            // Clears the summary so a recycled holder does not keep an earlier file's size text.
            vH.summary.setText(null);
            vH.icon.setImageResource(R.drawable.folder);
            return;
        }
        FileEmpty file = getItem(position);
        vH.title.setText(file.getName());
        vH.icon.setImageResource(file.isFile() ? R.drawable.file : R.drawable.folder);
        // A directory shows its entry count, for example "12个文件|", followed by FlowUtil's
        // formatting of getLength(); a file shows only the formatted length.
        vH.summary.setText(
                (file.isDirectory() ? String.format("%d个文件|", file.getCount()) : "") +
                        FlowUtil.format(vH.itemView.getContext(), file.getLength()));
        if(vH instanceof ImageViewHolder) {
            ImageViewHolder ivh = (ImageViewHolder) vH;
            // Only non-empty files with an image name get a thumbnail, shown red while loading and
            // black on error; other files show the generic file drawable.
            if(file.getLength() > 0 && MimeTypes.isImage(file.getName())) {
                Mpi.$(ivh.logo).load(file.getFile().getAbsolutePath()).execute()
                        .placeHolder(new ColorDrawable(Color.RED))
                        .error(new ColorDrawable(Color.BLACK))
                        .into(ivh.logo);
            } else {
                Mpi.$(ivh.logo).load(R.drawable.file).execute().into(ivh.logo);
            }
        }
    }

    /**
     * Row types are layout ids. The ".." row and directories always use the list layout. Files use
     * fileViewType, and any value but R.id.grid falls back to the list layout.
     */
    public int getItemViewType(int position) {
        if(position == 0) return R.id.list;
        FileEmpty file = list.get(position - 1);
        return file.isDirectory() ? R.id.list : fileViewType;
    }

    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch(viewType) {
            case R.id.grid: {
                return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.file_image_view_item, viewGroup, false));
            }
            case R.id.list:
            // Any view type other than R.id.grid lands here, including R.id.list.
            default: {
                return new TextViewHolder(LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.download_folder_item, viewGroup, false));
            }
        }
    }

    private List<FileEmpty> list;

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public static interface ClickListener {
        void onClick(ViewHolder vH);

        void onLongClick(ViewHolder vH);
    }

    public class TextViewHolder extends ViewHolder {
        TextViewHolder(View v) {
            super(v);
        }
    }

    public class ImageViewHolder extends ViewHolder {
        ImageView logo;

        ImageViewHolder(View v) {
            super(v);
            logo = (ImageView) v.findViewById(R.id.logo);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView icon;
        TextView title;
        TextView summary;

        ViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            icon = (ImageView) v.findViewById(R.id.icon);
            title = (TextView) v.findViewById(R.id.title);
            summary = (TextView) v.findViewById(R.id.summary);
        }

        @Override
        public void onClick(View v) {
            // The listener receives the holder, and its adapter position includes the ".." offset,
            // so it must use getItem to reach the file.
            if(clickListener != null) clickListener.onClick(this);
        }

        @Override
        public boolean onLongClick(View v) {
            if(clickListener != null) clickListener.onLongClick(this);
            // Returns true even with no listener set, so the long press is always consumed.
            return true;
        }
    }
}
