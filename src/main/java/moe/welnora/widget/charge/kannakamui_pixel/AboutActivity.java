/*
 * Shows the about screen; the activity only inflates the activity_about layout and keeps no state.
 */
package moe.welnora.widget.charge.kannakamui_pixel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
