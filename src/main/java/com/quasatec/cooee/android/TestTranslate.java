/*
 * Standalone check that sends one GET to a translation web service, asking for English-to-German
 * translations of two texts, and prints the body when the status is 200. Failures are printed and
 * forwarded to ExceptionHandlers.ServerExceptionNotifier.
 */
package com.quasatec.cooee.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class TestTranslate {

	public static void main(String[] args) {
		java.net.URLConnection connection = null;
		String url="";
		try {
			// String.format does no URL encoding, so the texts are given already percent-encoded
			// (%20 for spaces). The second q parameter is appended so that one request carries
			// both texts.
			url=String.format("https://www.googleapis.com/language/translate/v2?key=%s" +
					"&source=%s&target=%s&q=%s", "YOUR_API_KEY","en","de","Hello%20world")+
					String.format("&q=%s","My%20name%20is%20Sam");
			
			connection = new URL(url).openConnection();
			if (!(connection instanceof java.net.HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}
			java.net.HttpURLConnection httpConnection = (java.net.HttpURLConnection) connection;
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpConnection.getInputStream()));
				StringBuilder responseOutput = new StringBuilder();
				String line = "";
				while ((line = br.readLine()) != null) {
					responseOutput.append(line + "\n");
				}
				br.close();
				System.out.println("Response " + responseOutput.toString());
			}
			httpConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		}
	}
}
