package cn.com.sydator.smartringernew;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the app's details page on the store and returns the version it shows as current, or null.
 * The page's address is the system property smartringer.store.url, the store itself by default.
 */
public class VersionChecker extends AsyncTask<String, Void, String> {
    static final String STORE_URL_PROPERTY = "smartringer.store.url";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=cn.com.sydator.smartringernew";
    /** The first text after the "Current Version" label, past any tags between them. */
    private static final Pattern CURRENT_VERSION = Pattern.compile("Current Version\\s*(?:<[^>]*>\\s*)*([^<\\s][^<]*)");

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty(STORE_URL_PROPERTY, STORE_URL)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                Matcher matcher = CURRENT_VERSION.matcher(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
                return matcher.find() ? matcher.group(1).trim() : null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
