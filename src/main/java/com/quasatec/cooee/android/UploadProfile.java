/*
 * Background task that uploads the file at profilePath as a multipart/form-data POST to the URL in
 * R.string.profileURL. doInBackground runs addFilePart, which writes the part headers, the raw
 * file bytes and the closing boundary, then reads the reply. onPostExecute passes the returned
 * string on the UI thread to the delegate, if one is set. The result is the "url" field of a 200
 * JSON reply whose "error" is "0", and null in every other case, errors included.
 */
package com.quasatec.cooee.android;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.quasatec.cooee.ApplicationLoader;
import com.quasatec.cooee.R;
import com.quasatec.cooee.messenger.UserConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class UploadProfile extends AsyncTask<Void, Void, String> {

	private String profilePath;

	/**
	 * Multipart header lines and boundaries must end in CRLF.
	 */
	private static final String LINE_FEED = "\r\n";
	private UploadProfileDelegate uploadProfileDelegate;
	private int progress = 1;

	public UploadProfile(String profilePath) {
		this.profilePath = profilePath;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (uploadProfileDelegate != null)
			uploadProfileDelegate.didUploadProfile(result);

	}

	@Override
	protected String doInBackground(Void... params) {

		return addFilePart();
	}

	/**
	 * Loads the config when the jid is missing, since the jid is sent as the "username" header. An
	 * empty or nonexistent path returns null before any network use.
	 */
	public String addFilePart() {
		if (UserConfig.getJid() == null) {
			UserConfig.loadConfig();
		}
		String responseStr = null;

		if (TextUtils.isEmpty(profilePath)) {
			return null;
		}
		try {

			File uploadFile = new File(profilePath);
			if (!uploadFile.exists()) {
				return null;
			}

			String requestURL = ApplicationLoader.applicationContext
					.getResources().getString(R.string.profileURL);
			String charset = "UTF-8";
			// The Content-Type header declares this boundary. Each part starts with "--" plus the
			// boundary, and the body ends with "--" plus the boundary plus "--".
			String boundary = "-----------------------------7183783079681135952096303836";
			String password = "YOUR_API_KEY";

			URL url = new URL(requestURL);
			HttpURLConnection httpConn = (HttpURLConnection) url
					.openConnection();

			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			httpConn.setRequestProperty("User-Agent", "CodeJava Agent");
			httpConn.setRequestProperty("username", UserConfig.getJid());
			httpConn.setRequestProperty("apiVersion", "1.0");
			httpConn.setRequestProperty("apiKey", password);
			// getOutputStream opens the connection, so every request property above must be set
			// before it.
			OutputStream outputStream = httpConn.getOutputStream();

			PrintWriter writer = new PrintWriter(new OutputStreamWriter(
					outputStream, charset), true);

			String fileName = uploadFile.getName();
			writer.append("--" + boundary).append(LINE_FEED);
			writer.append(
					"Content-Disposition: form-data; name=\"file\"; filename=\""
							+ fileName + "\"").append(LINE_FEED);
			// guessContentTypeFromName works from the file extension. For an unknown extension it
			// returns null, which is written as the text "null".
			writer.append(
					"Content-Type: "
							+ URLConnection.guessContentTypeFromName(fileName))
					.append(LINE_FEED);
			writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
			writer.append(LINE_FEED);
			// The writer must be flushed before the raw bytes go straight to outputStream, or the
			// buffered part headers would land after the file data.
			writer.flush();

			FileInputStream inputStream = null;
			inputStream = new FileInputStream(uploadFile);
			byte[] buffer = new byte[1024];
			long fileSize = uploadFile.length();

			int bytesRead = -1;
			try {
				// Copies in chunks of up to 1024 bytes, bypassing the writer so the bytes are not
				// re-encoded.
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}

				outputStream.flush();
			} finally {
				inputStream.close();
			}

			writer.append(LINE_FEED);
			writer.flush();

			StringBuffer stringBuffer = new StringBuffer();

			writer.append(LINE_FEED).flush();
			writer.append("--" + boundary + "--").append(LINE_FEED);
			// Closing the writer closes the request body, which must happen before getResponseCode
			// reads the reply.
			writer.close();

			int responseCode = httpConn.getResponseCode();
			// A 201 reply is read but still yields null.
			if (responseCode == HttpURLConnection.HTTP_CREATED) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpConn.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					stringBuffer.append(line);
				}
				rd.close();
				httpConn.disconnect();
				responseStr = null;
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						httpConn.getInputStream()));
				String line;
				while ((line = rd.readLine()) != null) {
					stringBuffer.append(line);
				}
				rd.close();
				httpConn.disconnect();

				JSONObject json = null;
				try {
					json = new JSONObject((stringBuffer.toString()));
					// {"error":"0","url":"x"} returns "x", while {"error":"1"} returns null. A
					// missing key or non-JSON body throws, is reported, and leaves the result
					// null.
					if (json.getString("error")
							.equalsIgnoreCase("0")) {

						responseStr = json.getString("url");

					} else {
						responseStr = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				}

			} else {
				responseStr = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (Exception e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		}
		return responseStr;
	}

	/**
	 * Must be set before the task finishes, or onPostExecute delivers the result to no one.
	 */
	public void setUploadProfileDelegate(
			UploadProfileDelegate uploadProfileDelegate) {
		this.uploadProfileDelegate = uploadProfileDelegate;
	}

	/**
	 * Receives the uploaded file's URL, or null on any failure.
	 */
	public interface UploadProfileDelegate {
		public void didUploadProfile(String url);
	}
}
