/*
 * Drives the info screen, whose Feedback and Registrieren tabs post forms to the local test
 * server, and reads back what the server recorded. answer() clicks a button, waits until a new
 * alert dialog replaces the last one seen because sending runs in the background, checks it is a
 * notice dialog and returns its message. The activity is built fresh in setUp for each test, and
 * the server is stopped afterwards.
 */
package ch.quanorex.android.iof;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import ch.quanorex.android.isdt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InfosActivityTest {

	StandInServer server;
	InfosActivity activity;

	@Before
	public void setUp() {
		server = TestServer.start();
		activity = Robolectric.buildActivity(InfosActivity.class, ScreenChecks.fromMain("Infos")).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Clicks the button and returns the message of the dialog that answers it. */
	String answer(int button) {
		// The dialog present before the click is remembered so the wait can tell a new dialog from
		// an old one; on the first call it may be null.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(button).performClick();
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.Notice), shadowOf(dialog).getTitle());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void showsItsTabsAndOpensItsLinks() {
		ScreenChecks.assertTabs(activity, "Über", "Registrieren", "Feedback");

		activity.findViewById(R.id.imageView_android).performClick();
		// The Android image opens the app's market page and the other button opens the developer's
		// website.
		assertEquals("market://details?id=ch.quanorex.android.isdt", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.buttonQuanorex).performClick();
		assertEquals("http://www.devstudio.example", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void sendsFeedbackAndRegistration() {
		activity.tabHost.setCurrentTab(2);
		type(R.id.formFEmail, "hans@example.ch");
		// The newline in the text is recorded by the server as a space.
		type(R.id.formFFeedback, "Gute App\nDanke");
		assertEquals(activity.getString(R.string.infos_feedback_confirm), answer(R.id.buttonFeedback));

		activity.tabHost.setCurrentTab(1);
		type(R.id.formREmail, "hans@example.ch");
		type(R.id.formRLastname, "Muster");
		type(R.id.formRFirstname, "Hans");
		assertEquals(activity.getString(R.string.infos_register_confirm), answer(R.id.buttonRegister));

		// Records arrive in the order sent; regrank is empty because the rank field is never
		// filled.
		assertEquals("feedback feedemail=hans@example.ch feedtext=Gute App Danke", server.feedback().get(0));
		assertEquals("register regemail=hans@example.ch regrank= reglastname=Muster regfirstname=Hans", server.feedback().get(1));
	}

	@Test
	public void ampersandsApostrophesAndPlusSignsReachTheServerWhole() {
		type(R.id.formFEmail, "hans+iof@example.ch");
		type(R.id.formFFeedback, "Karte & Liste");
		answer(R.id.buttonFeedback);
		type(R.id.formREmail, "anna+iof@example.ch");
		type(R.id.formRLastname, "D'Amico");
		type(R.id.formRFirstname, "Anna");
		answer(R.id.buttonRegister);

		// The server's records show & as &amp; and the apostrophe as &#39;, while the plus signs
		// arrive as plus signs rather than spaces.
		assertEquals("feedback feedemail=hans+iof@example.ch feedtext=Karte &amp; Liste", server.feedback().get(0));
		assertEquals("register regemail=anna+iof@example.ch regrank= reglastname=D&#39;Amico regfirstname=Anna", server.feedback().get(1));
	}

	@Test
	public void anEmptyFieldGetsItsNoticeAndNothingIsSent() {
		type(R.id.formFEmail, "hans@example.ch");
		// Feedback without text and registration without a first name each get the fill-form
		// notice, and the server receives no request at all.
		assertEquals(activity.getString(R.string.global_fillform), answer(R.id.buttonFeedback));
		type(R.id.formREmail, "hans@example.ch");
		type(R.id.formRLastname, "Muster");
		assertEquals(activity.getString(R.string.global_fillform), answer(R.id.buttonRegister));
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void withoutAnAnswerTheFormProblemIsShown() {
		// With the server stopped the request fails, and the screen must answer with the
		// form-problem notice instead of a confirmation.
		server.stop();
		type(R.id.formFEmail, "hans@example.ch");
		type(R.id.formFFeedback, "Gut");
		assertEquals(activity.getString(R.string.global_formproblem), answer(R.id.buttonFeedback));
	}
}
