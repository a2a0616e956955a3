/*
 * Puts the intent's data URI into the player_view layout's VideoView, attaches a MediaController
 * for pausing and seeking, and starts at once; VideoView begins playing when the media is
 * prepared.
 */
package browser;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import moe.browser.R;

/**
 * Plays the video file or stream its intent's data names, with Android's own player.
 */
public class PlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_view);
		VideoView video = findViewById(R.id.videoview);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(getIntent().getData());
		video.start();
	}
}
