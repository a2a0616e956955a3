/*
 * Provides an edit form for a home-screen entry's name, address and icon, and saves it to the
 * DataStore.Home row that matches the entry's _id. setData stores the entry and also fills the
 * fields once the view exists. onHiddenChanged clears the form and refills it from the stored
 * entry whenever it is shown. The check action checks and saves the form through Promise.async and
 * then goes back. Tapping the icon area opens an image picker, and its result goes through
 * CropActivity, whose output becomes the new icon.
 */
package browser.fragment.home;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toolbar;

import browser.empty.HomeEmpty;
import browser.fragment.AnimeFragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import moe.CropActivity;
import moe.app.Promise;
import moe.browser.R;
import moe.zalrefen.CircleImageView;

import provider.DataStore;

public class HomeItemEditFragment extends AnimeFragment implements
        Toolbar.OnMenuItemClickListener, View.OnClickListener {
    /**
     * Request codes that onActivityResult uses to tell the picker result from the crop result.
     */
    private static final int CHOOSER_IMAGE = 518;
    private static final int CROP = 7481;
    /**
     * The entry being edited. Its _id picks the row to update, and it is kept so that later shows
     * can refill the form.
     */
    private HomeEmpty entry;
    private EditText name;
    private EditText uri;
    private CircleImageView icon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.browser_new_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (android.widget.Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("修改数据");
        toolbar.inflateMenu(R.menu.menu_check);
        toolbar.inflateMenu(R.menu.menu_close);
        toolbar.setOnMenuItemClickListener(this);

        name = (EditText) view.findViewById(R.id.text1);
        uri = (EditText) view.findViewById(R.id.text2);

        icon = (CircleImageView) view.findViewById(R.id.icon);
        ((ViewGroup) icon.getParent()).setOnClickListener(this);
    }

    /**
     * Before onViewCreated, name is null and only the entry is stored. Otherwise the fields are
     * filled and the icon view gets a copy of the entry's bitmap, so the recycle in
     * onHiddenChanged acts on that copy.
     */
    public void setData(HomeEmpty he) {
        entry = he;
        if (name != null) {
            name.setText(he.title);
            uri.setText(he.url);
            Bitmap b = he.getIcon();
            if (b != null) {
                icon.setImageBitmap(b.copy(Bitmap.Config.ARGB_8888, false));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setData may run before the view exists. onHiddenChanged shows the kept entry.
        onHiddenChanged(isHidden());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.check:
                // Checking, compressing and the provider update run through Promise.async. Only
                // the back press is posted to the UI thread.
                Promise.async(new Runnable() {
                    @Override
                    public void run() {
                        String name = HomeItemEditFragment.this.name.getText().toString().trim();
                        String uri = HomeItemEditFragment.this.uri.getText().toString().trim();
                        Bitmap bitmap = HomeItemEditFragment.this.icon.getImage();
                        // The form is saved only when both trimmed fields are non-empty. Otherwise
                        // nothing is saved and the form stays open.
                        boolean complete = true;
                        if (TextUtils.isEmpty(name)) {
                            complete = false;
                        }
                        if (TextUtils.isEmpty(uri)) {
                            complete = false;
                        }
                        if (complete) {
                            ContentValues values = new ContentValues();
                            values.put("name", name);
                            values.put("uri", uri);
                            if (bitmap != null) {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The icon is stored as WEBP bytes at quality 99. When there is no
                                // bitmap, the "icon" column is left out of the update and keeps
                                // its old value.
                                bitmap.compress(Bitmap.CompressFormat.WEBP, 99, baos);
                                values.put("icon", baos.toByteArray());
                                try {
                                    baos.close();
                                } catch (IOException e) {
                                }
                            }
                            // Needs setData to have been called first, since entry supplies the
                            // _id.
                            getActivity().getContentResolver().update(
                                    DataStore.Home.CONTENT_URI,
                                    values,
                                    "_id=?",
                                    new String[]{entry._id + ""});
                            // onBackPressed changes the UI, so it is posted back to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getActivity().onBackPressed();
                                }
                            });
                        }
                    }
                });
                break;

            case R.id.exit:
                getActivity().onBackPressed();
                break;
        }
        // Every menu item counts as handled, known or not.
        return true;
    }

    @Override
    public void onClick(View v) {
        // The document picker is limited to openable images.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(pick, CHOOSER_IMAGE);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        name.setText(null);
        uri.setText("http://");
        Bitmap bitmap = icon.getImage();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        icon.setImageBitmap(null);
        // Shown, the fields show the entry setData kept, after clearing.
        if (!hidden && entry != null) {
            setData(entry);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHOOSER_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    Intent crop = new Intent(Intent.ACTION_EDIT);
                    crop.setClassName(getActivity().getPackageName(), CropActivity.class.getName());
                    // The crop asks for a square of 32dp in pixels, for example 96×96 at density
                    // 3.0.
                    int size = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            32,
                            getActivity().getResources().getDisplayMetrics());
                    crop.putExtra("aspectX", 1);
                    crop.putExtra("aspectY", 1);
                    crop.putExtra("outputX", size);
                    crop.putExtra("outputY", size);
                    // Asks for the bitmap back in the result Intent; the CROP branch reads it from
                    // EXTRA_STREAM.
                    crop.putExtra("return-data", true);
                    crop.setData(data.getData());
                    startActivityForResult(crop, CROP);
                }
                break;

            case CROP:
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped bitmap becomes the icon that the check action compresses and
                    // saves.
                    icon.setImageBitmap((Bitmap) data.getParcelableExtra(Intent.EXTRA_STREAM));
                }
                break;
        }
    }
}
