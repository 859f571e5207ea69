package ba.makrosoft.mega;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ba.makrosoft.mega.common.Constants;

/**
 * Asks the user to rate the app once enough starts were counted. Each answer is committed through
 * the given editor, which decides whether the dialog comes back.
 */
public class RatingDialog {

	/**
	 * Each button writes one key through the shared editor and commits it right away, so the
	 * choice is kept even if the app stops just after.
	 */
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getString(R.string.rate_title));
		dialog.setMessage(context.getString(R.string.rate_message));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.rate_now),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is committed before the store is opened, so it stays set even
						// if no app handles the market: link and startActivity throws.
						editor.putBoolean(Constants.RATING_DONE, true);
						editor.commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				});
		// Later starts the count again, so the dialog returns after as many starts.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.rate_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putInt(Constants.NUM_OF_STARTS, 0);
						editor.commit();
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.rate_never),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The start count is left alone here; only DONT_SHOW_AGAIN is set.
						editor.putBoolean(Constants.DONT_SHOW_AGAIN, true);
						editor.commit();
					}
				});
		dialog.show();
	}
}
