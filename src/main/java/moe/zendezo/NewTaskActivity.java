/*
 * On the start button, the typed address is trimmed and opened in CreateTaskActivity as the
 * intent's data, and this screen closes. Blank input is ignored, and the screen stays open.
 */
package moe.zendezo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for an address and hands it to CreateTaskActivity.
 */
public class NewTaskActivity extends Activity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_task_view);
		findViewById(R.id.start).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String url = ((EditText) findViewById(R.id.url)).getText().toString().trim();
		if (!url.isEmpty()) {
			startActivity(new Intent(this, CreateTaskActivity.class).setData(Uri.parse(url)));
			finish();
		}
	}
}
