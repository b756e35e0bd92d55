/*
 * Sends HTTP requests and wraps each outcome in an APIResponse: a GET or bodiless POST, a
 * text/plain POST with a "code" header, or a JSON POST. Each method opens the URL, rejects
 * non-HTTP connections by throwing an IOException, sets up the request according to the method
 * constant, and reads the reply body only for status 200. The latter two methods read it through
 * readBody. Exceptions are printed and passed to ExceptionHandlers.ServerExceptionNotifier rather
 * than thrown. Callers get null when a failure happens before the APIResponse is created, and
 * otherwise an APIResponse that may have no body set.
 */
package com.quasatec.cooee.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class ServiceHandler {

	/**
	 * Values other than GET and POST, PUT included, match no branch in these methods, so the
	 * connection keeps HttpURLConnection's default GET.
	 */
	public static final int GET = 1;
	public static final int POST = 2;
	public static final int PUT = 3;

	public ServiceHandler() {
	}

	/**
	 * Nothing is written in the POST case. It differs from GET only by its 15-second connect and
	 * 10-second read timeouts and by having output enabled.
	 */
	public com.quasatec.cooee.android.APIResponse makeServiceCall(String url,
			int method) {
		java.net.URLConnection connection = null;
		com.quasatec.cooee.android.APIResponse response = null;
		try {
			connection = new URL(url).openConnection();
			// openConnection on a non-HTTP scheme such as file: returns another URLConnection
			// subclass. Throwing here sends that case to the IOException handler, and the method
			// returns null.
			if (!(connection instanceof java.net.HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}
			java.net.HttpURLConnection httpConnection = (java.net.HttpURLConnection) connection;
			if (method == GET) {
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();
			} else if (method == POST) {
				httpConnection.setReadTimeout(10000);
				httpConnection.setConnectTimeout(15000);
				httpConnection.setRequestMethod("POST");
				httpConnection.setDoOutput(true);
				httpConnection.connect();
			}
			response = new com.quasatec.cooee.android.APIResponse();
			// getResponseCode connects implicitly when connect() was not called, so a method value
			// matching no branch still sends a request.
			int responseCode = httpConnection.getResponseCode();
			// Here the status is recorded only for 200. A 404, for example, returns an APIResponse
			// with neither status code nor body set.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				response.setStatusCode(responseCode);
				BufferedReader br = new BufferedReader(new InputStreamReader(
						httpConnection.getInputStream()));
				StringBuilder responseOutput = new StringBuilder();
				String line = "";
				while ((line = br.readLine()) != null) {
					// readLine strips line terminators, so each line is re-terminated with "\n". A
					// reply whose last line has no newline gains one.
					responseOutput.append(line + "\n");
				}
				br.close();
				response.setBody(responseOutput.toString());
				System.out.println(responseOutput.toString());
			}
			httpConnection.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (ProtocolException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (IOException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		}
		// null when an exception was thrown before the APIResponse was created.
		return response;
	}

	/**
	 * Posts the Jsonarray string as text/plain with key in a "code" request header. Any method
	 * value other than POST sends a GET with no body.
	 */
	public APIResponse makeContactServiceCall(String url, int method,
			String Jsonarray, String key) {
		java.net.URLConnection connection = null;
		com.quasatec.cooee.android.APIResponse response = null;
		try {
			connection = new URL(url).openConnection();
			if (!(connection instanceof java.net.HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}
			java.net.HttpURLConnection httpConnection = (java.net.HttpURLConnection) connection;

			if (method == POST) {
				httpConnection.setRequestMethod("POST");
				// Request properties must be set before getOutputStream, because it opens the
				// connection. After that, the later connect() call is ignored.
				httpConnection.setRequestProperty("code", key);
				httpConnection.setDoOutput(true);
				httpConnection.setRequestProperty("Content-Type", "text/plain");
				// With no charset given, the writer encodes with the platform default charset.
				OutputStreamWriter out = new OutputStreamWriter(
						httpConnection.getOutputStream());
				out.write(Jsonarray);
				out.flush();
				out.close();
				httpConnection.connect();
			}
			response = new com.quasatec.cooee.android.APIResponse();
			int responseCode = httpConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				response.setStatusCode(responseCode);
				response.setBody(readBody(httpConnection));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (IOException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (Exception e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} finally {
			// Runs on every exit path. When new URL throws, connection is still null and
			// instanceof is false, so nothing is disconnected.
			if (connection instanceof java.net.HttpURLConnection) {
				((java.net.HttpURLConnection) connection).disconnect();
			}
		}
		return response;
	}

	/**
	 * Unlike the other two methods, this one records the status code for every reply. A 400, for
	 * example, comes back with status 400 and no body.
	 */
	public APIResponse makeServiceCall(String url, int method,
			org.json.simple.JSONObject jsonobj) {
		java.net.URLConnection connection = null;
		com.quasatec.cooee.android.APIResponse response = null;
		try {
			connection = new URL(url).openConnection();
			if (!(connection instanceof java.net.HttpURLConnection)) {
				throw new IOException("URL is not an Http URL");
			}
			java.net.HttpURLConnection httpConnection = (java.net.HttpURLConnection) connection;

			if (method == POST) {
				httpConnection.setReadTimeout(10000);
				httpConnection.setConnectTimeout(15000);
				httpConnection.setRequestMethod("POST");
				httpConnection.setDoOutput(true);
				httpConnection.setRequestProperty("Content-Type",
						"application/json");
				OutputStreamWriter out = new OutputStreamWriter(
						httpConnection.getOutputStream());
				// A null jsonobj makes toString throw a NullPointerException, which the general
				// handler catches, and the method returns null.
				out.write(jsonobj.toString());
				out.close();
				httpConnection.connect();
			}
			response = new com.quasatec.cooee.android.APIResponse();
			int responseCode = httpConnection.getResponseCode();
			response.setStatusCode(responseCode);
			if (responseCode == HttpURLConnection.HTTP_OK) {
				response.setBody(readBody(httpConnection));
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (IOException e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} catch (Exception e) {
			e.printStackTrace();
			com.quasatec.cooee.android.ExceptionHandlers.ServerExceptionNotifier(e);
		} finally {
			if (connection instanceof java.net.HttpURLConnection) {
				((java.net.HttpURLConnection) connection).disconnect();
			}
		}
		return response;
	}

	/**
	 * The body of a reply read line by line, each line ending in "\n". The reader is closed
	 * whether or not the read completes.
	 */
	private static String readBody(HttpURLConnection connection) throws IOException {
		// getInputStream throws for error statuses, but the callers reach this only after seeing
		// 200.
		BufferedReader br = new BufferedReader(new InputStreamReader(
				connection.getInputStream()));
		try {
			StringBuilder responseOutput = new StringBuilder();
			String line = "";
			while ((line = br.readLine()) != null) {
				responseOutput.append(line + "\n");
			}
			return responseOutput.toString();
		} finally {
			br.close();
		}
	}
}
