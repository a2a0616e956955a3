/*
 * show stores the media before the dialog is built, and onDialogViewCreated reads it to start the
 * VideoView with a header map made from the media's request headers plus its cookie. onDestroyView
 * stops playback and drops the view, so nothing plays once the dialog's view is gone.
 */
package browser.app;

import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import browser.empty.MediaEmpty;
import browser.fragment.DialogFragment;

import java.util.HashMap;

import moe.browser.R;

/**
 * Plays a page's video (or HLS playlist) in a dialog with Android's own VideoView, sending the
 * media's request headers and cookie; playback stops when the dialog closes.
 */
public class ExoPlayerDialog extends DialogFragment {
    private MediaEmpty mMedia;
    private VideoView mVideoView;

    @Override
    public View onCreateDialogView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_dialog_view, parent, false);
    }

    @Override
    public boolean useSystemBackground() {
        return false;
    }

    @Override
    public void onDialogViewCreated(View view, Bundle savedInstanceState) {
        super.onDialogViewCreated(view, savedInstanceState);
        // The media is not kept in the saved state, so a re-created dialog has nothing to play.
        if (mMedia == null) {
            dismiss();
            return;
        }
        mVideoView = (VideoView) view.findViewById(R.id.videoview);
        MediaController controller = new MediaController(view.getContext());
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);
        // A copy, so adding Cookie leaves the media's own request map unchanged; with no request
        // headers an empty map is used.
        HashMap<String, String> headers = mMedia.request == null ? new HashMap<String, String>() : new HashMap<>(mMedia.request);
        if (mMedia.cookie != null)
            headers.put("Cookie", mMedia.cookie);
        mVideoView.setVideoURI(Uri.parse(mMedia.url), headers);
        mVideoView.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            // Cleared so a second onDestroyView does nothing.
            mVideoView = null;
        }
    }

    public void show(FragmentManager manager, MediaEmpty media) {
        // Must be set before super.show, as onDialogViewCreated reads it.
        mMedia = media;
        super.show(manager);
    }
}
