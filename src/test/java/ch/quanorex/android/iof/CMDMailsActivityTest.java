/*
 * Runs the mail screen from the map menu through one session, checking each action by the query
 * the server received and by the list's rows. The inbox and chat lists load in a single
 * mlslst,chtlst request. Opening an unread mail marks it read, and the reply and delete buttons
 * send their changes. The outbox and chat tabs then show the results, including a chat line sent
 * from the keyboard.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import ch.quanorex.android.isdt.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CMDMailsActivityTest {

	@Test
	public void showsInboxOutboxAndChatReadsDeletesRepliesAndChats() {
		StandInServer server = CmdSession.login("T7");
		CMDMailsActivity mails = CmdSession.open(CmdSession.map().get(), R.id.menu_mails, CMDMailsActivity.class);
		CmdSession.received(server, "cmdact=mlslst,chtlst&cmdusr_token=T7");
		ListView rows = mails.getListView();
		List<String> inbox = CmdSession.rows(rows);
		assertTrue(inbox.toString(), inbox.size() == 2 && inbox.get(0).matches("Oblt Beispiel Anna \\| \\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d \\| Antwort \\| "));
		// The status view marks mail 13 as unread until it is opened.
		assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.status).getVisibility());

		AlertDialog mail = CmdSession.tap(rows, "Antwort");
		// Opening the mail sends mlschg read for id 13 and hides the status mark.
		CmdSession.received(server, "cmdact=mlschg&cmdmls_id=13&mlschg=read&cmdusr_token=T7");
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.status).getVisibility());
		assertEquals("Antworten", mail.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		mail.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that the reply dialog produced by the click is showing before
		// it is fetched.
		ShadowLooper.idleMainLooper();
		AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reply.findViewById(R.id.text)).setText("Bin da");
		reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The reply goes to user 8 with an empty subject.
		CmdSession.received(server, "cmdact=mlssnd&cmdusr_toid=8&cmdmls_subject=&cmdmls_text=QmluIGRh&cmdusr_token=T7");
		// The neutral button deletes mail 14, leaving one inbox row.
		CmdSession.tap(rows, "Material").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		CmdSession.received(server, "cmdact=mlschg&cmdmls_id=14&mlschg=delete&cmdusr_token=T7");
		assertEquals(1, rows.getAdapter().getCount());

		mails.findViewById(R.id.outButton).performClick();
		assertTrue(CmdSession.rows(rows).get(0).matches("Oblt Beispiel Anna \\| .* \\| Bin da \\| "));
		mails.findViewById(R.id.chatButton).performClick();
		assertEquals(View.VISIBLE, mails.findViewById(R.id.chatLayout).getVisibility());
		assertTrue(CmdSession.rows(rows).get(2).matches("Wm Test Marco \\| \\d\\d:\\d\\d \\| ok \\| "));
		EditText line = mails.findViewById(R.id.chatText);
		line.setText("Verstanden");
		// The send action from the keyboard sends the chat line with chtsnd and appends it as row
		// 3.
		line.onEditorAction(EditorInfo.IME_ACTION_SEND);
		CmdSession.received(server, "cmdact=chtsnd&cmdcht_text=VmVyc3RhbmRlbg%3D%3D&cmdusr_token=T7");
		assertTrue(CmdSession.rows(rows).get(3).endsWith("| Verstanden | "));
		server.stop();
	}
}
