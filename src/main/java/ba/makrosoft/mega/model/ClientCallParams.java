/*
 * Carries the inputs and the outcome of one client call: the call type, the request object, the
 * client, a target object, the result, a captured Throwable and an optional dialog to close.
 * Callers fill it through setters before the call and read exceptionOccurred, getErrorMessage and
 * getResult after it. dismiss closes the dialog without letting a failure escape.
 */
package ba.makrosoft.mega.model;

import android.app.Dialog;
import android.util.Log;

import ba.makrosoft.mega.common.client.MegaClient;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ClientCallParams {

	private ClientCallType clientCallType;
	private Object request;
	private MegaClient megaClient;
	private Object result;
	private Object targetObject;
	private Throwable exception;
	private Dialog dismissableDialog;

	/**
	 * Does nothing when no dialog was set. Any exception from Dialog.dismiss is logged under the
	 * DISMISS_DIALOG_FAILURE tag and swallowed, so callers can call this whether or not the dialog
	 * is still showing.
	 */
	public void dismiss() {
		if (dismissableDialog != null) {
			try {
				dismissableDialog.dismiss();
			} catch(Exception ex) {
				Log.e("DISMISS_DIALOG_FAILURE", ex.getMessage());
			}
		}
	}

	public ClientCallType getClientCallType() {
		return clientCallType;
	}

	public void setClientCallType(ClientCallType clientCallType) {
		this.clientCallType = clientCallType;
	}

	public Object getRequest() {
		return request;
	}

	public void setRequest(Object request) {
		this.request = request;
	}

	public MegaClient getMegaClient() {
		return megaClient;
	}

	public void setMegaClient(MegaClient megaClient) {
		this.megaClient = megaClient;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Object getTargetObject() {
		return targetObject;
	}

	public void setTargetObject(Object targetObject) {
		this.targetObject = targetObject;
	}

	/**
	 * Returns the full stack trace of the stored Throwable, printed through a PrintWriter into a
	 * StringWriter, or "No details" when none was stored.
	 */
	public String getErrorMessage() {
		String message;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (exception != null) {
			exception.printStackTrace(pw);
			message = sw.toString();
		} else {
			message = "No details";
		}
		return message;
	}

	/**
	 * Formats the same way as the instance method, but for an exception passed in rather than
	 * stored; null gives "No details".
	 */
	public static String getErrorMessage(Exception ex) {
		String message;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (ex != null) {
			ex.printStackTrace(pw);
			message = sw.toString();
		} else {
			message = "No details";
		}
		return message;
	}

	/**
	 * Stores the Throwable itself, not its text; exceptionOccurred and getErrorMessage both read
	 * this field.
	 */
	public void setErrorMessage(Throwable exception) {
		this.exception = exception;
	}

	public Dialog getDismissableDialog() {
		return dismissableDialog;
	}

	public void setDismissableDialog(Dialog dismissableDialog) {
		this.dismissableDialog = dismissableDialog;
	}

	public boolean exceptionOccurred() {
		return exception != null;
	}
}
