/*
 * Downloads a file in the background from the URL passed as the first parameter into an external
 * file and then tells MainActivity either to continue the install or that the server could not be
 * reached. DownloadFile returns 0 for success and 1 for failure, mirrors that in response, and
 * sets MainActivity.installMode to 0 when the external file was obtained or to 1 when it was not,
 * in which case it reports success without downloading.
 */
package hr.galbelix.noncontactdelivery.Jobs;

import android.os.AsyncTask;

import hr.galbelix.noncontactdelivery.Classes.LocalStore;
import hr.galbelix.noncontactdelivery.Interface.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DownloadJob extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = DownloadJob.class.getSimpleName();
    private Integer response = -1;
    private String url = "";

    @Override
    protected Integer doInBackground(String... url) {
        // Kept so onPostExecute, which runs on the main thread, can hand the same URL to
        // ContinueInstall.
        this.url = url[0];
        return DownloadFile(url[0]);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(Integer result) {
        // 0 continues the install; any other value reports a server failure.
        if (result == 0)
        {
            MainActivity.Activity.ContinueInstall(url);
        }
        else
        {
            MainActivity.Activity.contactServerFailed();
        }
    }

    public Integer DownloadFile(String aurl)
    {
        InputStream input = null;
        OutputStream output = null;
        File apkStorage = null;

        //Save in external storage(Download)
        try {
            // If the external file cannot be obtained this throws, which leads to the fallback
            // below.
            apkStorage = LocalStore.getExternalFile("appinstall.apk", true);
            MainActivity.installMode = 0;
        }
        catch (Exception e)
        {
            //Fall back to local storage install
            try {
                MainActivity.installMode = 1;
                return 0;
            }
            catch (Exception ex)
            {
                response = 1;
                return 1;
            }

        }

        try {
            URL url = new URL(aurl);

            input = url.openConnection().getInputStream();
            input =  new BufferedInputStream(input);

            output = new FileOutputStream(apkStorage);

            // Copies in 512-byte chunks until read returns -1; reads of zero bytes write nothing.
            byte data[] = new byte[512];
            int len = input.read(data, 0, 512);
            while (len != -1) {
                if (len > 0)
                {
                    output.write(data, 0, len);
                }
                len = input.read(data, 0, 512);
            }

            output.close();
        } catch (Exception e) {
            // Any connection or write error returns 1, which onPostExecute turns into
            // contactServerFailed.
            response = 1;
            return 1;
        } finally {
            try {
                // Closing again in finally is harmless after the explicit close and covers the
                // error paths.
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception ignore) {
                //no op
            }
        }
        response = 0;
        return 0;
    }
}
