/*
 * Shows R.layout.more full screen with no title bar and finishes the activity when its close
 * button is tapped.
 */
package cn.valvivia.starshow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

/**
 * More screen: the text of R.string.more_content and a close button.
 */
public class MoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView, since Android throws once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.more);

		final Button btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning off the button's clicks stops a second tap from running this listener
				// again while the activity is closing.
				btnClose.setClickable(false);
				finish();
			}
		});
	}
}
