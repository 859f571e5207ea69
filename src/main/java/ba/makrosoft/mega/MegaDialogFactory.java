/*
 * Builds the generic unexpected-error dialog shown after a failed client call. It has an OK button
 * that only closes it and a Report button that opens an email chooser prefilled with the given
 * message. The dialog is returned unshown, so the caller must call show().
 */
package ba.makrosoft.mega;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class MegaDialogFactory {

	/**
	 * message is used only as the email body. The dialog's title and text always come from fixed
	 * string resources.
	 */
	public static AlertDialog createErrorReportDialog(final Activity context, final String message){
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(context.getString(R.string.misc_unknown_error));
		dialog.setMessage(context.getString(R.string.misc_unexpected_response));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.misc_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.misc_report), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface di, int which) {
		    	Intent errorReport = new Intent(Intent.ACTION_SEND); 
				// message/rfc822 is the MIME type of an email message, so the chooser offers apps
				// that handle mail.
				errorReport.setType("message/rfc822"); 
				errorReport.putExtra(Intent.EXTRA_EMAIL, new String [] { "reports@mailhost.example" }); 
				errorReport.putExtra(Intent.EXTRA_SUBJECT, "MEGA Storage Manager error report"); 
				errorReport.putExtra(Intent.EXTRA_TEXT, message); 
				context.startActivity(Intent.createChooser(errorReport, context.getString(R.string.misc_send_email))); 
				dialog.dismiss();
		    }
		});
		return dialog;
	}
}
