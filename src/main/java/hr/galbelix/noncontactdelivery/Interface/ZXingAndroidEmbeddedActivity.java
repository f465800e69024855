/*
 * Scans barcodes continuously with the camera, cuts an 8-character number out of each recognized
 * code or out of text typed into a dialog, and looks that number up on a remote service on a
 * background thread. When the service answers OK, the activity sets one of three result codes for
 * its caller and finishes: invalid movement number when Data.MvmtNr is null, already processed
 * when vfStatus is set, and otherwise Scanned with the shipment data attached. The static
 * inProcess flag stops the scanner from starting a second lookup while one is pending, and it is
 * cleared when a lookup fails or the status is not OK. The toolbar menu toggles the torch, whose
 * state comes back through the TorchListener callbacks, and opens a popup that leads to the manual
 * input dialog. onResume and onPause start and stop the camera.
 */
package hr.galbelix.noncontactdelivery.Interface;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import hr.galbelix.noncontactdelivery.APIClasses.APIShipmentResult;
import hr.galbelix.noncontactdelivery.Classes.ProcessUtil;
import hr.galbelix.noncontactdelivery.Communication.HttpRequest;
import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;
import hr.galbelix.noncontactdelivery.Enums.ResponseCode;
import hr.galbelix.noncontactdelivery.R;

import java.util.List;

public class ZXingAndroidEmbeddedActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {

    /**
     * Camera preview that also decodes; it is resumed and paused together with the activity.
     */
    private DecoratedBarcodeView barcodeScannerView;
    /**
     * Kept from onCreateOptionsMenu so the torch callbacks can change the torch item's icon and
     * title.
     */
    private Menu menu;
    /**
     * Set only by the listener callbacks, so it follows what the view reports rather than what was
     * requested; switchFlashlight reads it to choose a direction.
     */
    private boolean torchIsOn = false;
    /**
     * Static reference to the current instance, set in onCreate and used from background threads
     * and listeners to set the result and finish.
     */
    private static Activity Activity;
    private boolean isNew = true;
    /**
     * Static, so it is shared across instances and threads; it is true while a scanner lookup is
     * pending.
     */
    private static boolean inProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A successful lookup finishes the activity without clearing the static flag, so a fresh
        // screen must unlock it here or no scan would ever be sent.
        inProcess = false;
        Activity = this;
        isNew = getIntent().getBooleanExtra("isNew", true);

        setContentView(R.layout.activity_scan);

        Toolbar toolbar = findViewById(R.id.toolbar_scan);
        toolbar.setTitle(R.string.toolbar_title_skeniraj);
        setSupportActionBar(toolbar);

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // Takes the scanning options from the launching intent before decoding starts.
        barcodeScannerView.initializeFromIntent(getIntent());
        // Continuous mode calls the callback for every decode, so the same barcode can be reported
        // many times in a row.
        barcodeScannerView.decodeContinuous(callback);
        barcodeScannerView.setTorchListener(this);
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        this.menu = menu;
        MenuItem menuTorch = menu.findItem(R.id.action_torch);
        // Devices without a flash never see the torch item, so switchFlashlight is only reachable
        // from the menu where a flash exists.
        if (!hasFlash()) {
            menuTorch.setVisible(false);
        }

        return true;
    }

    @Override
    public void onTorchOn() {
        torchIsOn = true;
        MenuItem menuTorch = menu.findItem(R.id.action_torch);
        menuTorch.setIcon(R.drawable.ic_flash_on);
        menuTorch.setTitle(R.string.scan_menu_torch_on);
    }

    @Override
    public void onTorchOff() {
        torchIsOn = false;
        MenuItem menuTorch = menu.findItem(R.id.action_torch);
        menuTorch.setIcon(R.drawable.ic_flash_off);
        menuTorch.setTitle(R.string.scan_menu_torch_off);
    }

    public void switchFlashlight() {
        // When torchIsOn is false the view is asked to turn the torch on, and onTorchOn then flips
        // the flag and icon.
        if (!torchIsOn) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_torch:
                switchFlashlight();
                break;
            case R.id.action_settings:
                // The popup is anchored to the settings action view, and its listener ignores
                // which item was picked, so every popup item opens the manual input dialog.
                PopupMenu popup = new PopupMenu(Activity, Activity.findViewById(R.id.action_settings));
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        setupDialog();
                        return true;
                    }
                });
                popup.getMenuInflater().inflate(R.menu.menu_scan_input, popup.getMenu());
                popup.show();
                break;
            default:
                // Other items go to the default handling, but this method still returns true for
                // them.
                super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void setupDialog() {
        View inputView = getLayoutInflater().inflate(R.layout.dialog_input, null);
        TextInputEditText input = inputView.findViewById(R.id.InputSdglfdNr);
        // The dialog is only created here; it is shown at the end, after both buttons are wired.
        AlertDialog dialog = new MaterialAlertDialogBuilder(Activity).setTitle(getString(R.string.manual_input)).setView(inputView).create();

        MaterialButton cancelButton = inputView.findViewById(R.id.dialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        MaterialButton submitButton = inputView.findViewById(R.id.dialogSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input gets its own message, separate from the one for a
                // number that does not parse.
                if (input.getText().toString().trim().length() == 0) {
                    ProcessUtil.makeToast(Activity, getString(R.string.manual_input_validation));
                } else {
                    // The untrimmed text is parsed, so a leading space makes the prefix check fail
                    // and the input counts as invalid.
                    final String id = parseNumber(input.getText().toString());
                    if (id == "") {
                        ProcessUtil.makeToast(Activity, getString(R.string.manual_input_invalid));
                    } else {
                        // The network call runs off the main thread; the response is handled the
                        // same way as in the scanner callback, but a different endpoint is called.
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    String jsonData = HttpRequest.readJsonTextFromUrl("https://api.parcels.example/add/?addpackage=" + id);
                                    Gson gson = new GsonBuilder().create();
                                    APIShipmentResult response = gson.fromJson(jsonData, APIShipmentResult.class);
                                    // Only an OK status ends the activity; any other status leaves
                                    // the screen open.
                                    if (response.Status == GatewayAPIResultStatus.OK) {
                                        // OK but without a movement number is reported to the
                                        // caller as an invalid movement number.
                                        if (response.Data.MvmtNr == null) {
                                            Activity.setResult(ResponseCode.InvalidMvmtr.getValue());
                                            Activity.finish();
                                        } else if (response.Data.vfStatus != null) {
                                            Activity.setResult(ResponseCode.AlreadyProcessed.getValue());
                                            Activity.finish();
                                        } else {
                                            Intent resultIntent = new Intent(Activity, ShipmentActivity.class);
                                            // The shipment data travels to the caller in the
                                            // "shipment" extra of the result intent.
                                            resultIntent.putExtra("shipment", response.Data);
                                            Activity.setResult(ResponseCode.Scanned.getValue(), resultIntent);
                                            Activity.finish();
                                        }
                                    } else {
                                        inProcess = false;
                                    }
                                } catch (Exception ex) {
                                    // Network, parsing or missing-field errors are recorded in
                                    // Crashlytics and the flag is cleared so scanning can
                                    // continue.
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    inProcess = false;
                                }
                            }
                        });
                        t.start();
                    }
                }
            }
        });

        dialog.show();
    }


    // Returns the 8 characters following a known barcode prefix, or "" if the code does not match
    private String parseNumber(String number) {
        boolean valid = false;

        // Example: "0191001" followed by "123456789" becomes "123456789" after substring(7), then
        // "12345678" after taking 8 characters; "19100112" leaves only "12", which is too short,
        // so "" is returned.
        if (number.startsWith("0191001")) {
            number = number.substring(7);
            if (number.length() >= 8) {
                number = number.substring(0, 8);
                valid = true;
            }
        } else if (number.startsWith("191001")) {
            number = number.substring(6);
            if (number.length() >= 8) {
                number = number.substring(0, 8);
                valid = true;
            }
        }

        // Any input without one of the two prefixes, or with fewer than 8 characters after it,
        // ends up here.
        if (!valid) {
            number = "";
        }

        return number;
    }

    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Decodes without text are ignored.
            if (result.getText() == null) {
                return;
            } else {
                final String id = parseNumber(result.getText());
                // Codes that do not parse are dropped without a message, so stray barcodes in view
                // do not interrupt scanning.
                if (id.length() > 0) {
                    if (!inProcess) {
                        // The flag is set before the thread starts, so repeated decodes of the
                        // same code are dropped while the lookup is pending.
                        inProcess = true;
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // The lookup also sends the distributor ID from ProcessUtil
                                    // along with the parsed number.
                                    String jsonData = HttpRequest.readJsonTextFromUrl("https://api.parcels.example/getdeliveryinfo/?id=" + id + "&distributorID=" + ProcessUtil.getDistributorID());
                                    Gson gson = new GsonBuilder().create();
                                    APIShipmentResult response = gson.fromJson(jsonData, APIShipmentResult.class);
                                    if (response.Status == GatewayAPIResultStatus.OK) {
                                        if (response.Data.MvmtNr == null) {
                                            Activity.setResult(ResponseCode.InvalidMvmtr.getValue());
                                            Activity.finish();
                                        } else if (response.Data.vfStatus != null) {
                                            Activity.setResult(ResponseCode.AlreadyProcessed.getValue());
                                            Activity.finish();
                                        } else {
                                            Intent resultIntent = new Intent(Activity, ShipmentActivity.class);
                                            resultIntent.putExtra("shipment", response.Data);
                                            Activity.setResult(ResponseCode.Scanned.getValue(), resultIntent);
                                            Activity.finish();
                                        }
                                    } else {
                                        // A non-OK status unlocks the scanner so the next decode
                                        // can try again.
                                        inProcess = false;
                                    }
                                } catch (Exception ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    // Failures are recorded and unlock the scanner, leaving the
                                    // activity open for another scan.
                                    inProcess = false;
                                }
                            }
                        });
                        t.start();
                    }
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The camera and decoding restart each time the activity comes to the foreground.
        barcodeScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while the activity is not in the foreground.
        barcodeScannerView.pause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at each key press; only keys it does not consume
        // reach the default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
