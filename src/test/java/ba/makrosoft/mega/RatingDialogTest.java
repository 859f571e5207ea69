/*
 * Checks the rating prompt on the tab screen: it appears after STARTS_FOR_RATING starts, and each
 * of its three buttons decides whether later starts show it again.
 */
package ba.makrosoft.mega;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import ba.makrosoft.mega.common.Constants;
import ba.makrosoft.mega.ui.FragmentTabsPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RatingDialogTest extends AppTestBase {

	/** Starts the tabs; returns the dialog this start showed, or null. */
	private AlertDialog start() {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(FragmentTabsPager.class).setup();
		assertTrue(ShadowDialog.getShownDialogs().size() - shown <= 1);
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		return after == before ? null : after;
	}

	private void press(AlertDialog dialog, int button) throws Exception {
		assertEquals(app.getString(R.string.rate_title), String.valueOf(shadowOf(dialog).getTitle()));
		dialog.getButton(button).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void shownAfterEnoughStartsAndEachAnswerDecidesTheNextStarts() throws Exception {
		signIn();
		AlertDialog dialog;
		// starts counts calls to start(): it is 1 for the first call and goes up once for each
		// call that showed nothing. When the prompt appears, it therefore equals the number of
		// starts.
		int starts = 1;
		while ((dialog = start()) == null) {
			assertTrue(++starts <= Constants.STARTS_FOR_RATING);
		}
		// one count a start, the dialog on the tenth
		assertEquals(Constants.STARTS_FOR_RATING.intValue(), starts);
		assertEquals(starts, prefs.getInt(Constants.NUM_OF_STARTS, 0));
		// later: counting starts again
		press(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertNull(start());
		// never: no dialog however many starts
		prefs.edit().putInt(Constants.NUM_OF_STARTS, Constants.STARTS_FOR_RATING).commit();
		press(start(), AlertDialog.BUTTON_NEGATIVE);
		assertNull(start());
		// rate: the store opens, and no dialog comes back
		prefs.edit().remove(Constants.DONT_SHOW_AGAIN).commit();
		press(start(), AlertDialog.BUTTON_POSITIVE);
		// The store intent is started from the application, not the activity, so it is read from
		// the application's shadow.
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=ba.makrosoft.mega", store.getDataString());
		assertNull(start());
	}
}
