/*
 * Static helpers with no shared state: a blocking JSON GET meant for background threads, and
 * formatters that turn a duration or a byte count into display text.
 */
package com.calnovel.vpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    /**
     * GETs the URL and parses the body as one JSON object. A status other than 200 throws.
     */
    public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException {
        // Both timeouts are ten seconds, so a stalled request fails with an exception instead of
        // waiting on.
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("GET");
        // The finally disconnects on every path, including the non-200 throw and a JSON parse
        // failure.
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + urlString);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Newlines are put back between lines. JSON treats them as whitespace, so the
                // parse is unchanged.
                body.append(line).append('\n');
            }
            reader.close();
            return new JSONObject(body.toString());
        } finally {
            conn.disconnect();
        }
    }

    /** Milliseconds as HH:MM:SS. */
    public static String convertDurationToString(long duration) {
        // Negative input clamps to zero. Example: 3725000 ms is 3725 s, which gives 01:02:05.
        // Hours are not wrapped, so 100 hours prints as 100:00:00.
        long seconds = Math.max(0, duration / 1000);
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /** Bytes as B, KB, MB or GB, 1024 apart. */
    public static String convertBytesToString(long bytes) {
        // Below 1024 the count is printed whole, and a negative count also lands here.
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB"};
        double value = bytes;
        int unit = -1;
        // Divides until the value is under 1024 or GB is reached. unit starts at -1 because the
        // first division always runs. Example: 1536 gives 1.5 KB, 5368709120 gives 5.0 GB, and
        // larger values stay in GB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }
}
