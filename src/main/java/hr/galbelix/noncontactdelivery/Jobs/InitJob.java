/*
 * Sends the current version code and the URL-encoded API key to the server in the background, then
 * reads the JSON reply on the main thread. A status other than "0" means MainActivity should
 * install the version at the returned url; a reply that cannot be parsed is reported as a server
 * failure, and a FAIL result does nothing.
 */
package hr.galbelix.noncontactdelivery.Jobs;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import hr.galbelix.noncontactdelivery.Classes.ProcessUtil;
import hr.galbelix.noncontactdelivery.Communication.HttpRequest;
import hr.galbelix.noncontactdelivery.Interface.MainActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

public class InitJob extends AsyncTask<String, Integer, HttpRequest.Result> {
    private static final String TAG = HttpRequest.class.getSimpleName();
    private String response = null;
    /**
     * Kept as a field so onPostExecute can read req.Response after the background request.
     */
    HttpRequest req = null;

    @Override
    protected HttpRequest.Result doInBackground(String... code) {
        req = new HttpRequest();
        String apiKey = "";
        try
        {
            // Encoding keeps the key intact in the query string; if encoding fails the key stays
            // empty and the request is still sent.
            apiKey = URLEncoder.encode(ProcessUtil.apiKey, "UTF-8");
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            Log.e(TAG, "Api key encode error", ex);
        }

        return req.sendRequest("https://api.parcels.example/getVersion/?version=" + code[0] + "&apiKey=" + apiKey);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(HttpRequest.Result result) {
        if (result != HttpRequest.Result.FAIL) {
            String url = "";
            try {
                JSONObject obj = new JSONObject(req.Response);
                // Example: status "1" leads to InstallVersion with the returned url, while "0"
                // leaves things as they are.
                if (obj.get("status").toString().compareTo("0") != 0) {
                    url = obj.get("url").toString();
                    MainActivity.Activity.InstallVersion(url);
                }

            } catch (Exception ex) {
                // Malformed JSON or a missing status or url key ends up here.
                MainActivity.Activity.contactServerFailed();
            }
        }
    }
}
