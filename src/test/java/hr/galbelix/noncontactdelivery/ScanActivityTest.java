package hr.galbelix.noncontactdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import hr.galbelix.noncontactdelivery.Classes.ProcessUtil;
import hr.galbelix.noncontactdelivery.Interface.MainActivity;
import hr.galbelix.noncontactdelivery.Interface.ScanActivity;
import hr.galbelix.noncontactdelivery.Interface.ShipmentActivity;
import hr.galbelix.noncontactdelivery.Interface.ZXingAndroidEmbeddedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScanActivityTest extends AppDriver {
    @Test
    public void manualNumberFromTheScanMenu() throws Exception {
        MainActivity main = signIn("4711");
        main.findViewById(R.id.mainScan).performClick();
        ScanActivity scanner = next(main, ScanActivity.class);
        menu(scanner).performIdentifierAction(R.id.action_settings, 0);
        clickInDialog(R.id.dialogSubmit);
        waitForToast(scanner.getString(R.string.manual_input_validation));
        typeInDialog(R.id.InputSdglfdNr, "1234");
        clickInDialog(R.id.dialogSubmit);
        waitForToast(scanner.getString(R.string.manual_input_invalid));
        typeInDialog(R.id.InputSdglfdNr, "10000001");
        clickInDialog(R.id.dialogSubmit);
        returnResult(scanner, main);
        ShipmentActivity shipment = next(main, ShipmentActivity.class);
        assertEquals("Ana Horvat", text(shipment, R.id.shipmentReceiver));

        shipment.findViewById(R.id.shipmentAddPackage).performClick();
        ScanActivity packageScanner = next(shipment, ScanActivity.class);
        menu(packageScanner).performIdentifierAction(R.id.action_settings, 0);
        typeInDialog(R.id.InputSdglfdNr, "019100110000003");
        clickInDialog(R.id.dialogSubmit);
        returnResult(packageScanner, shipment);
        assertEquals("2/3", text(shipment, R.id.shipment_scannedCount));
    }

    @Test
    public void torchSwitchesOnAndOffWhereThereIsAFlash() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        MainActivity main = signIn("4711");
        main.findViewById(R.id.mainScan).performClick();
        ScanActivity scanner = next(main, ScanActivity.class);
        assertTrue(menu(scanner).findItem(R.id.action_torch).isVisible());
        switchesTheTorch(scanner);
        // The older copy of the scanner switches it the same way.
        switchesTheTorch(Robolectric.buildActivity(ZXingAndroidEmbeddedActivity.class).setup().get());

        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        main.findViewById(R.id.mainScan).performClick();
        assertFalse(menu(next(main, ScanActivity.class)).findItem(R.id.action_torch).isVisible());
    }

    @Test
    public void barcodeNumbersAreParsed() {
        assertEquals("12345678", ProcessUtil.parseNumber("0191001123456789"));
        assertEquals("12345678", ProcessUtil.parseNumber("19100112345678"));
        assertEquals("", ProcessUtil.parseNumber("01910011234567"));
        assertEquals("", ProcessUtil.parseNumber("1910011234567"));
        assertEquals("AB123456", ProcessUtil.parseNumber("AB123456"));
        assertEquals("", ProcessUtil.parseNumber("123456789"));
    }

    /** Taps the torch item twice: on, then off again. */
    private static void switchesTheTorch(Activity scanner) throws InterruptedException {
        MenuItem torch = menu(scanner).findItem(R.id.action_torch);
        menu(scanner).performIdentifierAction(R.id.action_torch, 0);
        assertEquals(scanner.getString(R.string.scan_menu_torch_on), torch.getTitle().toString());
        assertEquals(R.drawable.ic_flash_on, shadowOf(torch.getIcon()).getCreatedFromResId());
        menu(scanner).performIdentifierAction(R.id.action_torch, 0);
        assertEquals(scanner.getString(R.string.scan_menu_torch_off), torch.getTitle().toString());
        assertEquals(R.drawable.ic_flash_off, shadowOf(torch.getIcon()).getCreatedFromResId());
    }

    private static Menu menu(Activity scanner) throws InterruptedException {
        Toolbar toolbar = scanner.findViewById(R.id.toolbar_scan);
        waitFor(() -> toolbar.getMenu().size() > 0);
        return toolbar.getMenu();
    }
}
