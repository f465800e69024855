package hr.galbelix.noncontactdelivery.Communication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET requests to the API.
 */
public class HttpRequest {
    public enum Result {
        OK,
        FAIL
    }

    public String Response;

    /**
     * Keeps the reply's body in Response; any failure gives FAIL.
     */
    public Result sendRequest(String url) {
        try {
            Response = readJsonTextFromUrl(url);
            return Result.OK;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            return Result.FAIL;
        }
    }

    /**
     * Returns the reply's body; throws when the request fails or the reply is not 200 OK.
     */
    public static String readJsonTextFromUrl(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            InputStream input = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            return output.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
