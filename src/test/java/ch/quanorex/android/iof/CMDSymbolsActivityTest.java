package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import ch.quanorex.android.isdt.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CMDSymbolsActivityTest {

	@Test
	public void listsTheSymbolsOfTheTypeUnderTheirHeadersAndReturnsTheChosenFile() {
		StandInServer server = CmdSession.login("T7");
		CMDEntryActivity entry = CmdSession.open(CmdSession.map().get(), R.id.menu_newrep, CMDEntryActivity.class);
		entry.findViewById(R.id.symbolImage).performClick();
		CMDSymbolsActivity chooser = Robolectric.buildActivity(CMDSymbolsActivity.class,
				shadowOf(entry).getNextStartedActivityForResult().intent).setup().get();
		ListView rows = chooser.getListView();
		assertEquals(Arrays.asList("Ereignis | ", "Brand | ", "Unfall | ", "Lage | ", "Überschwemmung | ", "Information | "), CmdSession.rows(rows));
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		assertTrue(chooser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals("accident", shadowOf(chooser).getResultIntent().getStringExtra("ch.quanorex.android.iof.CMDSYMBOLFILE"));
		server.stop();
	}
}
