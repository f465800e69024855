/*
 * Scans barcodes with the camera, or takes a typed number, and turns one readable number into one
 * server request, then closes with a result code for the caller. onCreate reads the "isNew" and
 * "deliveryID" extras, which decide whether a number is looked up as a new delivery or added as a
 * package to an existing one. Camera decodes and the manual-input dialog both lead to
 * processGetDelivery or processAddPackage. Each of these runs its HTTP request on a new thread and
 * ends the screen through setResult and finish. The static inProcess flag is set by the scan
 * callback and cleared by failed or rejected requests, so repeated decodes do not start parallel
 * requests.
 */
package hr.galbelix.noncontactdelivery.Interface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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

import hr.galbelix.noncontactdelivery.APIClasses.APIAddPackageToDeliveryResult;
import hr.galbelix.noncontactdelivery.APIClasses.APIShipmentResult;
import hr.galbelix.noncontactdelivery.Classes.ProcessUtil;
import hr.galbelix.noncontactdelivery.Communication.HttpRequest;
import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;
import hr.galbelix.noncontactdelivery.Enums.ResponseCode;
import hr.galbelix.noncontactdelivery.R;

import java.util.List;

/**
 * Activity used to process barcode scanning
 */
public class ScanActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {
    private DecoratedBarcodeView barcodeScannerView;

    /**
     * Static reference to the current instance, set in onCreate. Worker threads and click
     * listeners call setResult, finish and toasts through it.
     */
    private static Activity Activity;
    /**
     * Guards the continuous decoder: true from the moment a scan starts a request until that
     * request fails or is rejected, and while true further decodes are ignored. Reset to false in
     * each onCreate.
     */
    private static boolean inProcess;

    /**
     * Mirrors the scanner's torch state and is changed only by onTorchOn and onTorchOff, so
     * switchFlashlight toggles relative to what the view last reported.
     */
    private boolean torchIsOn = false;
    /**
     * Saved in onCreateOptionsMenu so the torch callbacks can change the torch item's icon and
     * title.
     */
    private Menu menu;

    /**
     * Delivery that a scanned package is added to, -1 when the extra is absent; used only when
     * isNew is false.
     */
    private Integer deliveryID;
    /**
     * Chooses the request path: true looks the number up as a delivery, false adds it as a package
     * to deliveryID. Defaults to true when the extra is missing.
     */
    private boolean isNew = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inProcess = false;
        Activity = this;
        isNew = getIntent().getBooleanExtra("isNew", true);
        deliveryID = getIntent().getIntExtra("deliveryID", -1);
        setContentView(R.layout.activity_scan);
        Toolbar toolbar = findViewById(R.id.toolbar_scan);
        toolbar.setTitle(R.string.toolbar_title_skeniraj);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity.finish();
            }
        });

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // Lets the launching intent configure the scanner view before decoding starts.
        barcodeScannerView.initializeFromIntent(getIntent());
        // Continuous mode calls callback for every decoded frame, not once, which is why the
        // callback checks inProcess.
        barcodeScannerView.decodeContinuous(callback);
        barcodeScannerView.setTorchListener(this);
    }

    /**
     * Check if device has flash
     *
     * @return Flash existence
     */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Create and add an options menu
     *
     * @param menu Menu
     * @return true
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scan, menu);
        this.menu = menu;

        MenuItem flashItem = menu.findItem(R.id.action_torch);
        // The torch item is hidden on devices without the camera flash feature, so it cannot be
        // toggled there.
        if (!hasFlash()) {
            flashItem.setVisible(false);
        }

        return true;
    }

    @Override
    public void onTorchOn() {
        torchIsOn = true;
        MenuItem flashItem = menu.findItem(R.id.action_torch);
        flashItem.setIcon(R.drawable.ic_flash_on);
        flashItem.setTitle(R.string.scan_menu_torch_on);
    }

    @Override
    public void onTorchOff() {
        torchIsOn = false;
        MenuItem flashItem = menu.findItem(R.id.action_torch);
        flashItem.setIcon(R.drawable.ic_flash_off);
        flashItem.setTitle(R.string.scan_menu_torch_off);
    }

    /**
     * Only asks the view to change the torch; torchIsOn and the menu item are updated later, when
     * the view calls onTorchOn or onTorchOff.
     */
    public void switchFlashlight() {
        if (!torchIsOn) {
            barcodeScannerView.setTorchOn();
        } else {
            barcodeScannerView.setTorchOff();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action_settings item opens the manual-entry dialog. Every item returns true,
        // including those handed to super.
        if (id == R.id.action_torch) {
            switchFlashlight();
        } else if (id == R.id.action_settings) {
            setupDialog();
        } else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Setup manual input dialog
     */
    private void setupDialog() {
        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
        View view = layoutInflaterAndroid.inflate(R.layout.dialog_input, null);
        TextInputEditText input = view.findViewById(R.id.InputSdglfdNr);

        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(Activity).setTitle(getString(R.string.manual_input));

        // The dialog is created before the buttons are wired because both listeners close over it.
        final AlertDialog dialog = alertDialog.create();

        MaterialButton cancel = view.findViewById(R.id.dialogCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        MaterialButton submit = view.findViewById(R.id.dialogSubmit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only text gets the validation toast, while text that
                // parseNumber reduces to an empty string gets the invalid toast; the dialog stays
                // open in both cases.
                if (input.getText().toString().trim().length() == 0) {
                    ProcessUtil.makeToast(Activity, getString(R.string.manual_input_validation));
                } else {
                    String id = ProcessUtil.parseNumber(input.getText().toString());

                    if ("".equals(id)) {
                        ProcessUtil.makeToast(Activity, getString(R.string.manual_input_invalid));
                    } else if (isNew) {
                        processGetDelivery(id);
                    } else {
                        // The dialog is passed on so it is dismissed only after the server accepts
                        // the package; on a rejection it stays open for another entry.
                        processAddPackage(id, deliveryID, dialog);
                    }

                }

            }
        });
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Manages barcode results
     */
    private BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Frames without text are ignored.
            if (result.getText() == null) {
                return;
            }
            String id = ProcessUtil.parseNumber(result.getText());
            // A decode starts a request only if parseNumber found digits and no scan request is
            // pending. inProcess is set before the thread starts, so the following frames are
            // skipped.
            if (id.length() > 0 && !inProcess) {
                inProcess = true;
                if (isNew) {
                    processGetDelivery(id);
                } else {
                    processAddPackage(id, deliveryID, null);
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
        // Camera preview and decoding follow the activity lifecycle: resumed here, paused in
        // onPause.
        barcodeScannerView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeScannerView.pause();
    }

    /**
     * Start a background process to handle API requests
     *
     * @param id Scanned or entered number
     */
    private void processGetDelivery(String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The number is placed in the query string as parseNumber returned it,
                    // together with the distributor ID from ProcessUtil.
                    String response = HttpRequest.readJsonTextFromUrl(
                            "https://app.example/getdeliveryinfo/?id=" + id + "&distributorID=" + ProcessUtil.getDistributorID());
                    Gson gson = new GsonBuilder().create();

                    APIShipmentResult result = gson.fromJson(response, APIShipmentResult.class);
                    // A non-OK status only clears inProcess, so scanning continues with no
                    // message. When OK, a null MvmtNr gives InvalidMvmtr. A non-null vfStatus
                    // means the delivery was already handled: a package count of 3 with 1
                    // processed gives AlreadyProcessedPackage, and equal counts give
                    // AlreadyProcessed. Otherwise the delivery data is returned.
                    if (result.Status == GatewayAPIResultStatus.OK) {
                        if (result.Data.MvmtNr == null) {
                            Activity.setResult(ResponseCode.InvalidMvmtr.getValue());
                            Activity.finish();
                        } else if (result.Data.vfStatus != null) {
                            if (result.getData().getPackageCount() != result.getData().getProcessed()) {
                                Activity.setResult(ResponseCode.AlreadyProcessedPackage.getValue());
                            } else {
                                Activity.setResult(ResponseCode.AlreadyProcessed.getValue());
                            }
                            Activity.finish();
                        } else {
                            // This intent is handed back as result data through setResult, not
                            // started here; it carries isNew and the shipment data.
                            Intent intent = new Intent(Activity, ShipmentActivity.class);
                            intent.putExtra("isNew", isNew);
                            intent.putExtra("shipment", result.Data);
                            Activity.setResult(ResponseCode.Scanned.getValue(), intent);
                            Activity.finish();
                        }
                    } else {
                        inProcess = false;
                    }
                } catch (Exception ex) {
                    // Any failure, such as a network error or unparsable JSON, is recorded in
                    // Crashlytics and clears inProcess so a later decode can retry, with nothing
                    // shown to the user.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    inProcess = false;
                }
            }
        }).start();
    }

    /**
     * Start a background process to handle API requests
     *
     * @param id         Scanned or entered package number
     * @param deliveryID ID of Delivery
     * @param dialog     (Optional parameter) Dialog which will need to be dismissed
     */
    private void processAddPackage(String id, Integer deliveryID, Dialog dialog) {
        // Only manual entry passes a dialog, so only that path shows the loading toast.
        if (dialog != null) {
            ProcessUtil.makeToast(Activity, getString(R.string.loading));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpRequest.readJsonTextFromUrl(
                            "https://app.example/addpackage/?id=" + id + "&deliveryid=" + deliveryID);
                    Gson gson = new GsonBuilder().create();

                    APIAddPackageToDeliveryResult result = gson.fromJson(response, APIAddPackageToDeliveryResult.class);

                    if (result.Status == GatewayAPIResultStatus.OK) {
                        // IsValid separates an accepted package from a server-side rejection. A
                        // rejection shows the server's Message and keeps the activity open.
                        if (result.IsValid) {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("isNew", isNew);
                            // The caller receives the package number as the string that was
                            // scanned or entered.
                            resultIntent.putExtra("packageid", id);
                            Activity.setResult(ResponseCode.Scanned.getValue(), resultIntent);
                            Activity.finish();
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else {
                            inProcess = false;
                            // The toast is posted to the UI thread because this code runs on the
                            // worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProcessUtil.makeToast(Activity, result.Message);
                                }
                            });
                        }
                    } else {
                        inProcess = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProcessUtil.makeToast(Activity, getString(R.string.error_generic));
                            }
                        });
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProcessUtil.makeToast(Activity, getString(R.string.error_generic));
                        }
                    });
                    inProcess = false;
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the first chance at key events, and only keys it does not consume
        // go to the default handling.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
