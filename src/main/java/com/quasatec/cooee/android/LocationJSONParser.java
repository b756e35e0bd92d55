/*
 * Opens a GET connection with 15-second connect and read timeouts, reads the body as UTF-8 lines
 * and parses the joined text as a JSONObject. Network and parse errors go to the caller.
 */
package com.quasatec.cooee.android;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with GET and reads the whole answer as one JSON object (the place search).
 */
public class LocationJSONParser {

    public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // The finally block disconnects whether reading or parsing fails. An HTTP error status
        // makes getInputStream throw.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(builder.toString());
        } finally {
            connection.disconnect();
        }
    }
}
