package hr.galbelix.noncontactdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import hr.galbelix.noncontactdelivery.Classes.LocalStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    @Test
    public void filesAreFoundOrCreatedInTheAppsFolders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File created = LocalStore.getFile("notes.txt", true);
        assertEquals(new File(context.getCacheDir(), "notes.txt"), created);
        assertTrue(created.exists());
        assertEquals(created, LocalStore.getFile("notes.txt", false));

        File kept = new File(context.getFilesDir(), "kept.txt");
        assertTrue(kept.createNewFile());
        assertEquals(kept, LocalStore.getFile("kept.txt", false));
        assertFalse(LocalStore.getFile("missing.txt", false).exists());
    }

    @Test
    public void externalFilesAreInDownloadsWhileStorageIsMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File missing = LocalStore.getExternalFile("appinstall.apk", false);
        assertFalse(missing.exists());
        File created = LocalStore.getExternalFile("appinstall.apk", true);
        assertEquals(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("downloads"), "appinstall.apk"), created);
        assertTrue(created.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertThrows(Exception.class, () -> LocalStore.getExternalFile("appinstall.apk", true));
    }
}
