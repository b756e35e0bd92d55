/*
 * Checks the SMS code the user typed against the server on a background thread, behind a
 * non-cancelable progress dialog. It needs the jid and message id saved by the registration step,
 * and loads the stored config if the jid is not in memory. parseJsonObject turns the reply into a
 * status string and, on success, saves the returned password. onPostExecute dismisses the dialog
 * and passes that status to the delegate.
 */
package com.quasatec.cooee.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.UserConfig;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SMSVerificationTask extends AsyncTask<Void, Void, String> {

	
	public interface KeyVerificationDelegate{
		public void didVerified(String statusCode);
	}
	
	private ProgressDialog progressDialog;
	private Activity activity;
	private String verificationCode;
	private KeyVerificationDelegate keyVerificationDelegate;
	/**
	 * Status for the delegate: "0" or "1" on success depending on isNew, otherwise a message, or
	 * null if no step set it.
	 */
	private String resultMessage;

	

	public SMSVerificationTask(Activity activity, String verificationCode) {

		this.activity = activity;
		this.verificationCode = verificationCode;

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

		try {
			serviceHandler = new ServiceHandler();
			HashMap<String, String> map = new HashMap<String, String>();
			jsonObject = new JSONObject();
			// Without both a jid and a message id, no request is made and the status stays null.
			if (TextUtils.isEmpty(UserConfig.getJid())) {
				UserConfig.loadConfig();
			}
			if (!TextUtils.isEmpty(UserConfig.getJid())
					&& !TextUtils.isEmpty(UserConfig.getMessageId())) {
				map.put("code", verificationCode);
				map.put("mobileNumber", UserConfig.getJid());
				map.put("message_id", UserConfig.getMessageId());

				jsonObject.putAll(map);

				response = serviceHandler.makeServiceCall(activity
						.getResources().getString(R.string.checkAPI),
						2, jsonObject);

				if (response != null) {

					Log.e("aRes", response.toString());

					if (response.getStatusCode() == 200) {

						if (!TextUtils.isEmpty(response.getBody())) {

							parseJsonObject(response.getBody());

						}

					} else {

						toastMessage("Check network status, Try again ");

					}
				} else {

					toastMessage("Check network status, Try again ");

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
			// The delegate still receives resultMessage rather than this return value.
			return "0";
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// The delegate is called whether or not the dialog was still showing.
		if(keyVerificationDelegate != null){
			keyVerificationDelegate.didVerified(resultMessage);
		}
	}

	private void parseJsonObject(String response) {

		JSONParser parser;
		JSONObject jsonObject;
		try {

			if (TextUtils.isEmpty(response)) {
				return;
			}

			parser = new JSONParser();
			jsonObject = (JSONObject) parser.parse(response);

			// Error "0" carries the password and an isNew flag; both handled branches store the
			// password and differ only in the value passed to saveUserPData and in the status, "0"
			// for isNew 0 and "1" for isNew 1.
			if (jsonObject.get("error").toString().equalsIgnoreCase("0")) {

				String mobileNumber = (String) jsonObject.get("mobileNumber");
				String password = (String) jsonObject.get("password");
				Long isNew = (Long) jsonObject.get("isNew");

				if (!TextUtils.isEmpty(mobileNumber)
						&& !TextUtils.isEmpty(password)) {

					// A missing isNew throws here and is caught below, leaving the status unset; a
					// value other than 0 or 1 stores nothing.
					if (isNew.longValue() == 0) {
						UserConfig.setPassword(password);
						UserConfig.saveUserPData(password, "3");
						toastMessage("0");
					} else if (isNew.longValue() == 1) {
						UserConfig.setPassword(password);
						UserConfig.saveUserPData(password, "2");
						toastMessage("1");
					}

				}

			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("16")) {

				toastMessage("Wrong Verification Code Provided");

			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("17")) {

				toastMessage("Wrong code was provided too many times");

			} else if (jsonObject.get("error").toString()
					.equalsIgnoreCase("6")) {

				// For error 6, the server's own message text becomes the status.
				toastMessage((String) jsonObject.get("message"));

			}

		} catch (ParseException e) {
			e.printStackTrace();

			// A parse failure reports the parser's message unless the body was exactly "0", which
			// gets the network message instead.
			if (response != null && response.equals("0")) {
				toastMessage("Check network status, Try again ");
			} else {
				toastMessage(e.getMessage());
			}
		} catch (Exception e) {
			// Any other failure, such as a missing error field, is only reported, and the status
			// keeps whatever it already held.
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
		}

	}

	private void toastMessage(final String message) {

		resultMessage = message;
	}

	public void setDelegate(KeyVerificationDelegate keyVerificationDelegate) {
		this.keyVerificationDelegate = keyVerificationDelegate;
	}

}
