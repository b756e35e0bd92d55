/*
 * Downloads one file from a URL into the profile media directory on a background thread. It hands
 * the saved path, or null on any failure, to the delegate on the main thread. A first connection
 * only reads the content length for a free-space check. A second stream then copies the body in 1
 * KB chunks.
 */
package com.quasatec.cooee.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ProfileDownload extends AsyncTask<Void, Void, String> {

	public interface ProfileDelegate {
		public void didProfileLoaded(String jid);
	}

	private ProfileDelegate delegate;
	private String url;

	public ProfileDownload(String url) {
		this.url = url;
	}

	@Override
	protected String doInBackground(Void... params) {

		String url = this.url;
		if (url == null) {
			return null;
		}

		int count = 0;
		String fullPath = null;
		InputStream input = null;
		OutputStream output = null;

		try {

			// The file name is the text after the last slash, so a URL ending in /img/a.jpg saves
			// as a.jpg in the profile directory.
			String fileName = url.substring(url.lastIndexOf('/') + 1);
			File file = FileUtils.getInstance().getDirectory(FileUtils.MEDIA_DIR_PROF);

			URL newUrl = new URL(this.url);
			URLConnection connection = newUrl.openConnection();
			connection.connect();
			// getContentLength returns -1 when the server sends no length, and then any free space
			// passes the check below.
			int lenghtOfFile = connection.getContentLength();
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}

			long freeSize = 0;
			if (file != null) {
				freeSize = file.getFreeSpace();
			} else {
				return null;
			}

			if (freeSize > lenghtOfFile) {
				input = new BufferedInputStream(newUrl.openStream(), 10 * 1024);

				fullPath = file.getAbsolutePath() + "/" + fileName;
				output = new FileOutputStream(fullPath);

				byte data[] = new byte[1024];

				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

			} else {
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			ExceptionHandlers.ServerExceptionNotifier(e);
			// The finally block still closes the streams before this null is returned.
			return null;
		} finally {
			if (output != null || input != null) {
				try {
					if (output != null) {
						// The output is flushed and closed before the input; an error while
						// closing is reported, but the path is still returned.
						output.flush();
						output.close();
					}
					if (input != null) {
						input.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					ExceptionHandlers.ServerExceptionNotifier(e);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		return fullPath;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// The delegate receives the saved file's absolute path, or null.
		if (delegate != null) {
			delegate.didProfileLoaded(result);
		}
	}

	public void setDelegate(ProfileDelegate delegate) {
		this.delegate = delegate;
	}
}
