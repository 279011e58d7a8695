package ch.quanorex.android.iof;

import static ch.quanorex.android.iof.TestServer.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

// drives the screens of the groups and tools tests as a user would
final class ScreenDriver {

	static final String P = "ch.quanorex.android.iof.";

	// waits until the background load behind the progress dialog has posted its result
	static void settle() {
		waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	// the options menu as the action bar builds it
	static Menu menu(Activity screen) {
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	static Intent click(Activity screen, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(screen).getNextStartedActivity();
	}

	static long count(StandInServer server, String part) {
		return server.requests().stream().filter(r -> r.contains(part)).count();
	}

	static String last(StandInServer server, String part) {
		String found = null;
		for (String r : server.requests()) {
			if (r.contains(part)) {
				found = r;
			}
		}
		return found;
	}
}
