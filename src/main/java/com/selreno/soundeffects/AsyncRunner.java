package com.selreno.soundeffects;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls a service of a web API below a base URL on a thread of its own and hands the reply, or
 * what went wrong, to a RequestListener on that thread.
 */
public class AsyncRunner {

    private final String mBaseUrl;

    public AsyncRunner(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /**
     * GETs baseUrl + service with the params as the query string, off the calling thread.
     */
    public void requestYourApi(final String service, final Bundle params, final RequestListener listener) {
        new Thread("AsyncRunner " + service) {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(mBaseUrl + service + "?" + encodeUrl(params)).openConnection();
                    try {
                        int status = conn.getResponseCode();
                        if (status >= 400 && status != HttpURLConnection.HTTP_NOT_FOUND) {
                            listener.oniClubError(new ReadError(status + " " + read(conn.getErrorStream())), null);
                            return;
                        }
                        // A missing service makes getInputStream throw FileNotFoundException.
                        String response = read(conn.getInputStream());
                        listener.onComplete(response, null);
                    } finally {
                        conn.disconnect();
                    }
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, null);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, null);
                } catch (IOException e) {
                    listener.onIOException(e, null);
                }
            }
        }.start();
    }

    private static String encodeUrl(Bundle params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String key : params.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Callbacks of one request; each is called on the runner's thread.
     */
    public static interface RequestListener {

        /** The server's reply, unparsed. */
        public void onComplete(String response, Object state);

        public void onIOException(IOException e, Object state);

        /** The service does not exist on the server (HTTP 404). */
        public void onFileNotFoundException(FileNotFoundException e, Object state);

        public void onMalformedURLException(MalformedURLException e, Object state);

        /** The server answered with an error status; the ReadError holds its reply and status. */
        public void oniClubError(ReadError e, Object state);
    }
}
