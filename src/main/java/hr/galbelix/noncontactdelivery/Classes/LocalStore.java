/*
 * Resolves a named file in the app's storage directories and can create it empty. getExternalFile
 * looks only in the external "downloads" files directory, while getFile tries four directories in
 * turn. Both reach external locations only after isExternalStorageWritable confirms the storage
 * state is MEDIA_MOUNTED.
 */
package hr.galbelix.noncontactdelivery.Classes;

import android.os.Environment;

import java.io.File;

public class LocalStore {
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Throws only when external storage is not mounted. Otherwise it returns the File even if it
     * does not exist, either because tryCreate is false or because a failed createNewFile was
     * swallowed, so callers should check exists().
     */
    public static File getExternalFile(String filename, boolean tryCreate) throws Exception {
        File f = null;
        if (isExternalStorageWritable()) {
            f = new File(NCD_Application.getAppContext().getExternalFilesDir("downloads"), filename);
            if (f.exists()) {
                return f;
            }
            if (!tryCreate) {
                return f;
            }
            try {
                f.createNewFile();
                return f;
            } catch (Exception ignore) {

            }
        }
        if (f == null) {
            throw new Exception("Store lookup failed!");
        }
        return f;
    }

    /**
     * Checks the cache, external cache, files and external "data" directories in that order. It
     * returns the first file that exists or, with tryCreate, the first one it manages to create,
     * so an existing copy in a later directory is shadowed whenever creation in an earlier one
     * succeeds. If nothing is found or created, the last File built comes back: under "data" when
     * storage is mounted, otherwise in the files directory.
     */
    public static File getFile(String filename, boolean tryCreate) throws Exception {
        File f;
        //primary internal directory
        f = new File(NCD_Application.getAppContext().getCacheDir(), filename);
        if (f.exists()) {
            return f;
        }

        if (tryCreate) {
            try {
                f.createNewFile();
                return f;
            } catch (Exception ignore) {
                //no op
            }
        }

        //external cache directory
        f = new File(NCD_Application.getAppContext().getExternalCacheDir(), filename);
        if (f.exists()) {
            return f;
        }

        if (tryCreate) {
            try {
                f.createNewFile();
                return f;
            } catch (Exception ignore) {
                //no op
            }
        }

        //internal files directory
        f = new File(NCD_Application.getAppContext().getFilesDir(), filename);
        if (f.exists()) {
            return f;
        }

        if (tryCreate) {
            try {
                f.createNewFile();
                return f;
            } catch (Exception ignore) {
                //no op
            }
        }

        if (isExternalStorageWritable()) {
            //external directory
            f = new File(NCD_Application.getAppContext().getExternalFilesDir("data"), filename);
            if (f.exists()) {
                return f;
            }
            if (tryCreate) {
                try {
                    f.createNewFile();
                    return f;
                } catch (Exception ignore) {
                    //no op
                }
            }
        }
        return f;
    }
}
