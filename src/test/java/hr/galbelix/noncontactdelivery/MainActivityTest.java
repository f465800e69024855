package hr.galbelix.noncontactdelivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import hr.galbelix.noncontactdelivery.Classes.LocalStore;
import hr.galbelix.noncontactdelivery.Classes.ProcessUtil;
import hr.galbelix.noncontactdelivery.Interface.MainActivity;
import hr.galbelix.noncontactdelivery.Interface.ShipmentActivity;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

public class MainActivityTest extends AppDriver {
    @Test
    public void startShowsSignInForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.layoutLogin).isShown());
        assertTrue(main.findViewById(R.id.InputCode).isShown());
        assertFalse(main.findViewById(R.id.mainScan).isShown());
    }

    @Test
    public void knownCodeSignsIn() throws Exception {
        MainActivity main = signIn("4711");
        assertFalse(main.findViewById(R.id.layoutLogin).isShown());
        assertEquals(17, (int) ProcessUtil.getDistributorID());
        assertTrue(ProcessUtil.hasManualInput());
    }

    @Test
    public void emptyFieldAndRefusedCodeAreTold() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.loginSubmit).performClick();
        waitForToast(main.getString(R.string.login_validation));
        type(main, R.id.InputCode, "9999");
        main.findViewById(R.id.loginSubmit).performClick();
        waitForToast("Nepoznat kod dostavljača");
        assertTrue(main.findViewById(R.id.layoutLogin).isShown());
        assertEquals(-1, (int) ProcessUtil.getDistributorID());
    }

    @Test
    public void signOutAndADayOldSignInShowTheForm() throws Exception {
        MainActivity main = signIn("4711");
        Toolbar toolbar = main.findViewById(R.id.toolbar_main);
        toolbar.getMenu().performIdentifierAction(R.id.action_logout, 0);
        assertTrue(main.findViewById(R.id.layoutLogin).isShown());

        long hour = 60 * 60 * 1000L;
        ProcessUtil.getSettings().edit().putLong("lastlogin", System.currentTimeMillis() - 23 * hour).commit();
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.mainScan).isShown());
        ProcessUtil.getSettings().edit().putLong("lastlogin", System.currentTimeMillis() - 25 * hour).commit();
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.layoutLogin).isShown());
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        Intent install = startWithNewerVersion(Environment.MEDIA_MOUNTED);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://hr.galbelix.noncontactdelivery.fileprovider/downloads/appinstall.apk", install.getData().toString());
        assertArrayEquals(StandInServer.packageFile("1.1"),
                Files.readAllBytes(LocalStore.getExternalFile("appinstall.apk", false).toPath()));
    }

    @Test
    public void withoutStorageTheNewerVersionsUrlIsOpened() throws Exception {
        Intent open = startWithNewerVersion(Environment.MEDIA_REMOVED);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://api.parcels.example/download/?version=1.1", open.getDataString());
    }

    @Test
    public void scanOpensTheShipment() throws Exception {
        ShipmentActivity shipment = openShipment("4711", "019100110000002");
        assertEquals("10000001", text(shipment, R.id.shipmentNumber));
        assertEquals("Ana Horvat", text(shipment, R.id.shipmentReceiver));
        assertEquals(1, server.deliveries.size());
    }

    @Test
    public void scanResultsAreToldOnTheMainScreen() throws Exception {
        MainActivity main = signIn("4711");
        scanFromMain(main, "99999999");
        waitForToast(main.getString(R.string.main_invalid_mvmtnr));

        server.processed.put("30000001", 71);
        scanFromMain(main, "30000001");
        waitForToast(main.getString(R.string.main_already_processed_package));

        server.processed.put("30000002", 71);
        scanFromMain(main, "30000002");
        waitForToast(main.getString(R.string.main_already_processed));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainScan).getVisibility());
    }

    /** Starts the app while the stand-in holds version 1.1; returns what the update starts. */
    private Intent startWithNewerVersion(String storageState) throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(storageState);
        server.versions.add("1.1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }
}
