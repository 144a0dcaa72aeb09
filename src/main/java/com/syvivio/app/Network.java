package com.syvivio.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a JSON object from the app's server, under the same rules as LicenseManager.call. */
final class Network {
    private Network() {}

    /** Any failure of the network or the server, a non-200 reply included, is an IOException. */
    static JSONObject get(String url) throws IOException {
        URL address = new URL(url);
        if (!"https".equals(address.getProtocol())) throw new IOException("HTTPS only: " + url);
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status + " from " + url);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024]; int read;
                while ((read = input.read(buffer)) != -1) {
                    if (bytes.size() + read > 256 * 1024) throw new IOException("Oversized response");
                    bytes.write(buffer, 0, read);
                }
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } catch (JSONException notJson) {
            throw new IOException("Not a JSON reply from " + url, notJson);
        } finally {
            connection.disconnect();
        }
    }
}
