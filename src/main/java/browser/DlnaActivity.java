package browser;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Casting screen, started with the media URL as its data. Stand-in: it finds no DLNA media
 * renderer, so it shows the URL and says that none was found (renderer discovery and the play
 * request belong to issue 13).
 */
public class DlnaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("投屏");
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(padding, padding, padding, padding);
		TextView url = new TextView(this);
		url.setText(String.valueOf(getIntent().getData()));
		url.setTextIsSelectable(true);
		ll.addView(url);
		TextView message = new TextView(this);
		message.setText("未找到可投屏的设备");
		message.setPadding(0, padding, 0, 0);
		ll.addView(message);
		setContentView(ll);
	}
}
