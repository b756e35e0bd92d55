/*
 * Requests a verification SMS for a phone number on a background thread while a non-cancelable
 * progress dialog is shown. doInBackground posts the number as JSON to the smsAPI address through
 * ServiceHandler, and parseJsonData reads the reply's error code. Each outcome is stored through
 * toastMessage into resultStaus. onPostExecute dismisses the dialog and passes that status to the
 * delegate; the task's own result is always null.
 */
package com.quasatec.cooee.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SMSRegistrationTask extends AsyncTask<Void, Void, String> {

	private ProgressDialog progressDialog;
	/**
	 * Status handed to the delegate: "0" on success, otherwise a message, or null when nothing set
	 * it, such as an empty number or a null response.
	 */
	private String resultStaus;
	private String phoneNo;
	/**
	 * Country code saved with the registration; it is not sent to the server.
	 */
	private String ccode;
	private Activity activity;
	private RegistrationTaskDelegate registrationTaskDelegate;

	public interface RegistrationTaskDelegate {
		void didSMSRequestSent(String message);
	}

	public void setRegistrationTaskDelegate(
			RegistrationTaskDelegate registrationTaskDelegate) {
		this.registrationTaskDelegate = registrationTaskDelegate;
	}

	public SMSRegistrationTask(Activity activity, String phoneNo, String ccode) {
		this.activity = activity;
		this.phoneNo = phoneNo;
		this.ccode = ccode;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("please wait");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {

		APIResponse response;
		ServiceHandler serviceHandler;
		JSONObject jsonObject;
		// An empty number skips the request and leaves the status null.
		if (TextUtils.isEmpty(phoneNo)) {
			return null;
		}
		serviceHandler = new ServiceHandler();
		jsonObject = new JSONObject();

		HashMap<String, String> map = new HashMap<String, String>();

		map.put("mobileNumber", phoneNo);
		map.put("resource", "a");

		jsonObject.putAll(map);

		try {

			response = serviceHandler
					.makeServiceCall(activity.getResources().getString(
							R.string.smsAPI), 2, jsonObject);

			if (response != null) {

				if (response.getStatusCode() == 200) {
					if (!TextUtils.isEmpty(response.getBody())) {
						parseJsonData(response.getBody());
					} else {
						toastMessage("Check network status.");
					}
				} else {
					toastMessage("Check network status.");
				}
			}

		} catch (Exception e) {
			toastMessage(e.getMessage());
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			if (registrationTaskDelegate != null) {
				registrationTaskDelegate.didSMSRequestSent(resultStaus);
			}
		}

	}

	private void parseJsonData(String data) {
		JSONParser parser = new JSONParser();

		Object object;
		JSONObject jsonObject;
		try {

			object = parser.parse(data);
			jsonObject = (JSONObject) object;

			// Error "0" means the SMS was sent; the number and message id from the reply are
			// stored in UserConfig, where SMSVerificationTask reads them for its request.
			if (jsonObject.get("error").toString().equalsIgnoreCase("0")) {

				String messageId = (String) jsonObject.get("message_id");

				// phoneNo is replaced by the number the server echoes back, and that value becomes
				// the jid.
				phoneNo = (String) jsonObject.get("mobileNumber");

				// If either value is missing, the status stays unset and the delegate gets null.
				if (!TextUtils.isEmpty(messageId)
						&& !TextUtils.isEmpty(phoneNo)) {

					toastMessage("0");
					UserConfig.setJid(phoneNo);
					UserConfig.setCountryCode(ccode);
					UserConfig.setMessageId(messageId);
					UserConfig.saveConfig(messageId, phoneNo, ccode);

				}

			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("150")) {
				toastMessage("Can not send sms for this resource, Try agian later");
			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("151")) {

				toastMessage("This number is alternate number of another number");
			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("2")) {
				toastMessage("Your Request is incomplete, Try again later");
			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("3")) {

				toastMessage("Something Wrong with Your Mobile Number");

			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("6")) {
				toastMessage("Already sent verification code to this Number, Try again after 5 minutes");
			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("10")) {
				toastMessage("Concurrent verifications to the same number are not allowed");
			}
		} catch (ParseException e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
			toastMessage(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
			toastMessage(e.getMessage());
		}

	}

	private void toastMessage(final String message) {

		resultStaus = message;
	}

}
