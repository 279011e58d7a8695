/*
 * Screen that a tool's iOf://ADT/ command opens; it is started without extras and shows its title
 * with up navigation.
 */
package ch.quanorex.android.iof;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

public class ADTActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("ADT");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
