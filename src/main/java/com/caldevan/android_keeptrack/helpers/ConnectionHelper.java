package com.caldevan.android_keeptrack.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ConnectionHelper {

    private static final String CHARSET = "UTF-8";

    /**
     * Builds an url-encoded form body, e.g. "tool=easyMap&action=getposition". Names and values
     * are encoded as UTF-8; a null value is sent as an empty one.
     */
    public static String getQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), CHARSET));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue() != null ? entry.getValue() : "", CHARSET));
        }

        return result.toString();
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String streamToString(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(is, CHARSET);
        try {
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }
}
