package hr.galbelix.noncontactdelivery.Interface;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import hr.galbelix.noncontactdelivery.APIClasses.APIAddPackageToDeliveryResult;
import hr.galbelix.noncontactdelivery.APIClasses.APIAskSignatureResult;
import hr.galbelix.noncontactdelivery.APIClasses.APISetStatusResult;
import hr.galbelix.noncontactdelivery.APIClasses.APISignatureInfoResult;
import hr.galbelix.noncontactdelivery.APIClasses.DeliveryShipment;
import hr.galbelix.noncontactdelivery.Classes.ProcessUtil;
import hr.galbelix.noncontactdelivery.Communication.HttpRequest;
import hr.galbelix.noncontactdelivery.Enums.DeliveryStatus;
import hr.galbelix.noncontactdelivery.Enums.GatewayAPIResultStatus;
import hr.galbelix.noncontactdelivery.Enums.ResponseCode;
import hr.galbelix.noncontactdelivery.R;

import java.net.URLEncoder;
import java.util.Arrays;

public class ShipmentActivity extends AppCompatActivity {
    private final String TAG = ShipmentActivity.class.getSimpleName();

    /**
     * The shipment being handled, read from the intent in setupLayout. The poll, the cancel button
     * and package adds change it in place, and worker threads read it through the class name.
     */
    private static DeliveryShipment shipment;
    /**
     * Parallel to deliveryOptions by position: index 0 gives 40, which goes through
     * SignatureActivity, and index 1 gives 71, which is sent straight to the server.
     */
    private static Integer[] deliveryOptionsCodes = new Integer[] { 40, 71 };
    /**
     * The current instance, set in onCreate, used by listeners and worker threads for toasts,
     * runOnUiThread, setResult and finish.
     */
    private static Activity Activity;

    /**
     * These views are static so the poll runnable and worker threads can reach them; setupLayout
     * rebinds them on every onCreate.
     */
    private static ProgressBar progressBar;
    private static MaterialTextView lblStatus;
    private static MaterialTextView lblStatusTitle;
    private static MaterialTextView lblStatusSmsTitle;
    private static MaterialTextView lblStatusSms;
    /**
     * Bound to the main looper, so messageTask runs on the UI thread; onCreate replaces it only
     * after removing any queued poll.
     */
    private static Handler handler;
    /**
     * Built once by doMessageTask and reposted each round. Because the same object is reused, one
     * removeCallbacks call drops whatever poll is queued.
     */
    private static Runnable messageTask;
    private static LinearLayout defaultLayout;
    private static LinearLayout signatureLayout;
    private static ImageView signatureImageView;
    private static MaterialButton confirmSignatureButton;

    /**
     * True when the SMS goes out through the device's own messaging app; updateStatus then leaves
     * out the server's SMS progress lines.
     */
    private static boolean sendFromDevice;
    /**
     * Set while a signature request or poll is outstanding; the confirm button and the server-SMS
     * submit ignore clicks meanwhile. It is cleared on a failed request, when the poll reaches a
     * final state, and on cancel.
     */
    private static boolean inProcess = false;
    private static Integer signatureStatus;

    private MaterialButton submitButton;
    private MaterialButton cancelSignatureButton;

    private Menu menu;

    private MaterialTextView lblShipmentNumber;
    private MaterialTextView lblShipmentReceiver;
    private MaterialTextView lblShipmentZipcode;
    private MaterialTextView lblShipmentPlace;
    private MaterialTextView lblShipmentStreet;
    private MaterialTextView lblShipmentPackageCountValue;
    private MaterialTextView lblShipmentPackageCountName;
    private MaterialTextView lblShipmentCostRansomValue;
    private MaterialTextView lblShipmentCostRansomName;
    private MaterialTextView lblShipmentCostExworkValue;
    private MaterialTextView lblShipmentCostExworkName;
    private MaterialTextView lblCargo;
    private MaterialTextView lblScannedCount;

    private MaterialButton shipmentAddManual;
    private MaterialButton shipmentAddPackage;

    private AutoCompleteTextView mainDrop;
    private AutoCompleteTextView deliveryDrop;
    private AutoCompleteTextView refuseDrop;
    private AutoCompleteTextView refuseDropMessage;
    private TextInputLayout deliveryDropWrap;
    private TextInputLayout refuseDropWrap;
    private TextInputLayout refuseDropMessageWrap;
    private Toolbar toolbar;

    /**
     * Position in mainOptions, with -1 for none. selectedDeliveryOption is a position in
     * deliveryOptions, while selectedRefuseOption holds the reason's code, not its position.
     */
    private static Integer selectedMainOption;
    private static Integer selectedDeliveryOption;
    private static Integer selectedRefuseOption;
    /**
     * Position in refuseOptions. This index, not the code, picks the sub-message list, since
     * positions 1 and 8 both map to code 77.
     */
    private Integer selectedRefuseOptionIndex;
    /**
     * Position within the active sub-message list; -1 means no message chosen, which submit
     * rejects for reasons that have a list.
     */
    private Integer selectedRefuseMessageIndex;

    /**
     * Receiver name typed in the receiver dialog, kept untrimmed. It is static and reset only in
     * onCreate, so once entered, processAction for option 0 does not ask again.
     */
    private static String Receiver = "";

    /**
     * Order matters: positions 0, 1 and 2 select the delivery, contactless and refusal branches in
     * the main listener, in submit validation and in processAction.
     */
    private String[] mainOptions = new String[]{
            "Obična dostava",
            "Beskontaktna dostava",
            "Nije dostavljeno"
    };

    /**
     * Same order as deliveryOptionsCodes; the chosen position indexes both arrays.
     */
    private String[] deliveryOptions = new String[]{
            "DOSTAVLJENO",
            "DOSTAVLJENO NA PS (DEPS)"
    };

    /**
     * Same order as refuseOptionsCodes, and positions 0, 3, 5, 8 and 9 are the reasons that carry
     * a sub-message list.
     */
    private String[] refuseOptions = new String[]{
            "DOGOVORENA NAKNADNA DOSTAVA",
            "GODIŠNJI ODMOR",
            "NEDOSTATAK VREMENA",
            "NEPOZNAT PRIMATELJ",
            "NEPOZNATA ADRESA",
            "ODBIJENA POŠILJKA",
            "POGREŠNO RAZVRSTANO",
            "PRIJEM ROBE ZATVOREN",
            "PRIMATELJ ODSUTAN",
            "VIŠA SILA"
    };

    /**
     * Reason code per refuseOptions position, e.g. index 0 gives 131 and index 9 gives 95; indexes
     * 1 and 8 both give 77.
     */
    private Integer[] refuseOptionsCodes = new Integer[]{131 , 77 , 90 , 110 , 78 , 100 , 96 , 120 , 77 , 95};

    /**
     * Sub-messages for reason index 0 (code 131). Each sub-list is named after its reason's code,
     * and the chosen entry's text is sent as the status message.
     */
    private String [] refuseOption131Message = new String[] {
            "PREUZIMA POŠILJKU U POSLOVNICI",
            "PRIMATELJ NEMA NOVAC ZA TROŠAK DOSTAVE",
            "PRIMATELJ NEMA NOVAC ZA IZNOS POUZEĆA",
            "DOGOVOR ISPORUKE U DRUGOM TERMINU",
            "DOGOVOR ISPORUKE NA DRUGU ADRESU"
    };

    /**
     * Sub-messages for reason index 3 (code 110).
     */
    private String [] refuseOption110Message = new String[] {
            "NA ZVONU ZGRADE NEMA PREZIMENA",
            "NEPOZNAT PRIMATELJ" };

    /**
     * Sub-messages for reason index 5 (code 100); entry 7 is also the fixed message sent when a
     * remote signature is declined.
     */
    private String[] refuseOption100Message = new String[] {
            "ODBIJA PLATITI IZNOS POUZEĆA",
            "ODBIJA PLATITI TROŠAK DOSTAVE",
            "PRIMATELJ NIJE NARUČIO DOSTAVU",
            "ODUSTAO OD NARUDŽBE",
            "POŠILJKA NE SADRŽAVA NARUČENO",
            "PRIMATELJ VEĆ PRIMIO POŠILJKU",
            "ODBIJA PRIMITI ZBOG OŠTEĆENJA",
            "ODBIJA POTPISATI PRIMITAK",
            "NE SADRŽI POVRATNI DOKUMENT"
    };

    /**
     * Sub-messages for reason index 8 (code 77).
     */
    private String [] refuseOption77Message = new String[] {
            "OSTAVLJENA OBAVJEST",
            "DVOKRATNO RADNO VRIJEME"
    };

    /**
     * Sub-messages for reason index 9 (code 95).
     */
    private String[] refuseOption95Message = new String[] {
            "KVAR DOSTAVNOG VOZILA",
            "PROMETNA NESREĆA",
            "PROMETNI ZASTOJ",
            "VREMENSKA NEPOGODA",
            "PREKINUT PROMET",
            "PREKINUT TRAJEKTNI PROMET"
    };

    /**
     * Count of non-blank package ids in the shipment's list. updateScannedPackages replaces the
     * starting value at the end of setupLayout, and processAction compares it with the remaining
     * package count.
     */
    private Integer scannedCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipment);

        // The static fields outlive any one screen, so everything left by a previous instance is
        // reset here before setupLayout or any listener reads it.
        sendFromDevice = false;
        shipment = null;
        inProcess = false;
        Activity = ShipmentActivity.this;
        selectedMainOption = -1;
        selectedDeliveryOption = -1;
        selectedRefuseOption = -1;
        signatureStatus = -1;
        Receiver = "";
        // A poll from an earlier screen may still be queued on the old handler; it is removed
        // before the handler is replaced, and any failure is only reported to Crashlytics.
        try {
            if (messageTask != null) {
                handler.removeCallbacks(messageTask);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        handler = new Handler(getApplicationContext().getMainLooper());
        toolbar = findViewById(R.id.toolbar_shipment);
        toolbar.setTitle(R.string.toolbar_title_shipment);
        setSupportActionBar(toolbar);
        // The back arrow finishes without setting a result, so the caller gets no Processed code.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity.finish();
            }
        });

        setupLayout();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shipment, menu);
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item falls through to the default handling and is reported as handled.
        super.onOptionsItemSelected(item);
        return true;
    }

    private void setupLayout() {
        try {
            // If the extra is missing, the first getter below throws, and the catch at the end
            // shows a generic error and closes the screen.
            shipment = (DeliveryShipment) getIntent().getSerializableExtra("shipment");
            progressBar = findViewById(R.id.progress_bar);
            lblShipmentNumber = findViewById(R.id.shipmentNumber);
            lblShipmentReceiver = findViewById(R.id.shipmentReceiver);
            lblShipmentZipcode = findViewById(R.id.shipmentZipcode);
            lblShipmentPlace = findViewById(R.id.shipmentPlace);
            lblShipmentStreet = findViewById(R.id.shipmentStreet);
            lblShipmentPackageCountName = findViewById(R.id.shipmentPackageCountName);
            lblShipmentPackageCountValue = findViewById(R.id.shipmentPackageCountValue);
            lblShipmentCostRansomValue = findViewById(R.id.shipmentCostRansomValue);
            lblShipmentCostRansomName = findViewById(R.id.shipmentCostRansomName);
            lblShipmentCostExworkValue = findViewById(R.id.shipmentCostExworkValue);
            lblShipmentCostExworkName = findViewById(R.id.shipmentCostExWorkName);
            lblCargo = findViewById(R.id.shipmentIsCargoText);
            lblScannedCount = findViewById(R.id.shipment_scannedCount);
            lblStatus = findViewById(R.id.lblStatus);
            lblStatusTitle = findViewById(R.id.lblStatusTitle);
            lblStatusSms = findViewById(R.id.lblStatusSMS);
            lblStatusSmsTitle = findViewById(R.id.lblStatusSMSTitle);
            signatureImageView = findViewById(R.id.imgSignature);

            lblShipmentNumber.setText(shipment.getParentSdglfdNr());
            lblShipmentReceiver.setText(shipment.getName());
            lblShipmentZipcode.setText(shipment.getZipcode());
            lblShipmentPlace.setText(shipment.getPlace());
            lblShipmentStreet.setText(shipment.getStreet());

            if (shipment.isCargo()) {
                lblCargo.setText(getString(R.string.yes));
            } else {
                lblCargo.setText(getString(R.string.no));
            }

            // The package count row is shown only for more than one package.
            if (shipment.getPackageCount() > 1) {
                lblShipmentPackageCountName.setVisibility(View.VISIBLE);
                lblShipmentPackageCountValue.setText(Integer.toString(shipment.getPackageCount()));
                lblShipmentPackageCountValue.setVisibility(View.VISIBLE);
            }

            // Amounts use two decimals in the default locale plus a "KN" suffix, e.g. 12.5 becomes
            // "12.50 KN" (or "12,50 KN" under a comma locale).
            if (shipment.getRansomValue() > 0) {
                lblShipmentCostRansomName.setVisibility(View.VISIBLE);
                lblShipmentCostRansomValue.setVisibility(View.VISIBLE);
                lblShipmentCostRansomValue.setText(String.format("%.2f", shipment.getRansomValue()) + " KN");

            }

            if (shipment.getExWorkValue() > 0) {
                lblShipmentCostExworkName.setVisibility(View.VISIBLE);
                lblShipmentCostExworkValue.setVisibility(View.VISIBLE);
                lblShipmentCostExworkValue.setText(String.format("%.2f", shipment.getExWorkValue()) + " KN");
            }

            ArrayAdapter mainAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, mainOptions);

            mainDrop = findViewById(R.id.mainDrop);

            // The screen starts on option 1, contactless. Passing false to setText sets the text
            // without filtering or opening the dropdown.
            selectedMainOption = 1;
            mainDrop.setText(mainOptions[1], false);

            mainDrop.setAdapter(mainAdapter);
            mainDrop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Picking the current option again keeps the sub-choices already made.
                    if (selectedMainOption == position) return;

                    // Switching resets every sub-selection, and each branch below then sets the
                    // defaults for the new option.
                    selectedDeliveryOption = -1;
                    selectedRefuseOption = -1;
                    selectedMainOption = position;
                    selectedRefuseOptionIndex = -1;
                    // Delivery preselects its first choice, so submit passes validation without a
                    // further pick.
                    if (position == 0) {
                        refuseDropWrap.setVisibility(View.GONE);
                        deliveryDropWrap.setVisibility(View.VISIBLE);
                        refuseDropMessageWrap.setVisibility(View.GONE);
                        deliveryDrop.setText(deliveryOptions[0], false);
                        selectedDeliveryOption = 0;
                    } else if (position == 1) {
                        refuseDropWrap.setVisibility(View.GONE);
                        deliveryDropWrap.setVisibility(View.GONE);
                        refuseDropMessageWrap.setVisibility(View.GONE);
                    } else if (position == 2) {
                        refuseDropWrap.setVisibility(View.VISIBLE);
                        deliveryDropWrap.setVisibility(View.GONE);
                        selectedRefuseOptionIndex = 0;
                        refuseDrop.setText(refuseOptions[0], false);
                        selectedRefuseOption = refuseOptionsCodes[0];
                        selectedRefuseMessageIndex = 0;
                        refuseDropMessage.setText(refuseOption131Message[selectedRefuseMessageIndex]);
                        ArrayAdapter messageAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, refuseOption131Message);
                        refuseDropMessageWrap.setVisibility(View.VISIBLE);
                        refuseDropMessage.setAdapter(messageAdapter);
                        ((ArrayAdapter) refuseDrop.getAdapter()).getFilter().filter(null);
                    }
                }
            });

            ArrayAdapter deliveryAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, deliveryOptions);
            deliveryDrop = findViewById(R.id.deliveryDrop);
            deliveryDrop.setAdapter(deliveryAdapter);
            deliveryDrop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The delivery list is not filtered by typing here, so the click position is
                    // used directly as the index into both delivery arrays.
                    selectedDeliveryOption = position;
                }
            });
            deliveryDropWrap = findViewById(R.id.deliveryDropWrap);

            ArrayAdapter refuseAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, refuseOptions);
            refuseDrop = findViewById(R.id.refuseDrop);
            // With threshold 1, one typed character filters the reasons, which is why the click
            // listener below maps the filtered position back.
            refuseDrop.setThreshold(1);
            refuseDrop.setAdapter(refuseAdapter);
            refuseDrop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The position is in the list as filtered by the typed text; the reason's index
                    // is its place in refuseOptions.
                    position = Arrays.asList(refuseOptions).indexOf(refuseAdapter.getItem(position));
                    // Choosing the same reason again keeps the message already picked.
                    if (selectedRefuseOptionIndex == position) return;
                    selectedRefuseOption = refuseOptionsCodes[position];
                    selectedRefuseOptionIndex = position;
                    selectedRefuseMessageIndex = -1;
                    // Reasons at 0, 3, 5, 8 and 9 show the message field. Any other reason hides
                    // it and clears its text, leaving the message index at -1, which processAction
                    // turns into an empty message.
                    if (selectedRefuseOptionIndex.equals(0) || selectedRefuseOptionIndex.equals(3) ||
                            selectedRefuseOptionIndex.equals(5) || selectedRefuseOptionIndex.equals(8) ||
                            selectedRefuseOptionIndex.equals(9))
                    {
                        refuseDropMessageWrap.setVisibility(View.VISIBLE);
                    } else {
                        refuseDropMessage.setText("", false);
                        refuseDropMessageWrap.setVisibility(View.GONE);
                    }
                    // Each branch selects the first message and swaps in that reason's list. For
                    // example, choosing index 5 loads refuseOption100Message and shows its entry
                    // 0.
                    if (selectedRefuseOptionIndex.equals(0)) {
                        selectedRefuseMessageIndex = 0;
                        refuseDropMessage.setText(refuseOption131Message[0], false);
                        ArrayAdapter messageAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, refuseOption131Message);
                        refuseDropMessage.setAdapter(messageAdapter);
                    } else if (selectedRefuseOptionIndex.equals(3)) {
                        selectedRefuseMessageIndex = 0;
                        refuseDropMessage.setText(refuseOption110Message[0], false);
                        ArrayAdapter messageAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, refuseOption110Message);
                        refuseDropMessage.setAdapter(messageAdapter);
                    } else if (selectedRefuseOptionIndex.equals(5)) {
                        selectedRefuseMessageIndex = 0;
                        refuseDropMessage.setText(refuseOption100Message[0], false);
                        ArrayAdapter messageAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, refuseOption100Message);
                        refuseDropMessage.setAdapter(messageAdapter);
                    } else if (selectedRefuseOptionIndex.equals(8)) {
                        selectedRefuseMessageIndex = 0;
                        refuseDropMessage.setText(refuseOption77Message[0], false);
                        ArrayAdapter messageAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, refuseOption77Message);
                        refuseDropMessage.setAdapter(messageAdapter);
                    } else if (selectedRefuseOptionIndex.equals(9)) {
                        selectedRefuseMessageIndex = 0;
                        refuseDropMessage.setText(refuseOption95Message[0], false);
                        ArrayAdapter messageAdapter = new ArrayAdapter(Activity.getApplicationContext(), R.layout.dropdown_menu_popup_item, refuseOption95Message);
                        refuseDropMessage.setAdapter(messageAdapter);
                    }
                }
            });
            // These lookups come after the listeners are attached; that is enough because the
            // listeners run only on clicks, after setupLayout has finished.
            refuseDropWrap = findViewById(R.id.refuseDropWrap);
            refuseDropMessageWrap = findViewById(R.id.refuseDropMessageWrap);
            refuseDropMessage = findViewById(R.id.refuseDropMessage);
            refuseDropMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // The stored index is the position in whichever sub-message list the field
                    // currently holds.
                    selectedRefuseMessageIndex = position;
                }
            });

            // The two panels that updateStatusLabel and setVisible swap between: the selection
            // form and the signature status view.
            defaultLayout = findViewById(R.id.layoutDefault);
            signatureLayout = findViewById(R.id.layoutSignature);
            submitButton = findViewById(R.id.shipmentSubmit);
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only one error is collected, and it is toasted once at the end. Each valid
                    // branch hands off to processAction instead.
                    String errorMessage = "";
                    if (selectedMainOption.equals(-1)) {
                        errorMessage = getString(R.string.shipment_validation_action);
                    } else if (selectedMainOption.equals(0)) {
                        if (selectedDeliveryOption.equals(-1)) {
                            errorMessage = getString(R.string.shipment_validation_delivery);
                        } else {
                            processAction();
                        }
                    } else if (selectedMainOption.equals(2)) {
                        if (selectedRefuseOption.equals(-1)) {
                            errorMessage = getString(R.string.shipment_validation_delivery);
                        } else {
                            // Reasons that carry a sub-message list need a chosen message. A
                            // message index of -1 gives the refusal validation text.
                            if (((selectedRefuseOptionIndex == 0 || selectedRefuseOptionIndex == 3 ||
                                    selectedRefuseOptionIndex == 5 || selectedRefuseOptionIndex == 8 ||
                                    selectedRefuseOptionIndex == 9) && selectedRefuseMessageIndex == -1)) {
                                errorMessage = getString(R.string.shipment_validation_refuse);
                            } else {
                                processAction();
                            }
                        }
                    } else if (selectedMainOption.equals(1)) {
                        processAction();
                    }
                    if (errorMessage.length() > 0) {
                        ProcessUtil.makeToast(Activity, errorMessage);
                    }
                }
            });
            cancelSignatureButton = findViewById(R.id.shipmentCancelSignature);
            cancelSignatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the signature request in the local copy first, so the form returns
                    // even before the server answers.
                    shipment.setMessageID(-1L);
                    shipment.setSmsStatus(-1);
                    shipment.setSignature("");
                    shipment.setStatus(DeliveryStatus.None.getValue());
                    // Drops any queued poll and frees inProcess before the server is told, so a
                    // new request can start.
                    handler.removeCallbacks(messageTask);
                    inProcess = false;
                    // Sends code -1 for this delivery; success restores the default form through
                    // updateStatusLabel, and failure toasts a shipment error.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean error = false;
                            try {
                                Gson gson = new GsonBuilder().create();
                                String jsonText = HttpRequest.readJsonTextFromUrl("https://api.delivery.example/setstatus/?code=-1&deliveryid=" + ShipmentActivity.shipment.getDeliveryID());
                                APISetStatusResult result = gson.fromJson(jsonText, APISetStatusResult.class);
                                // On success, updateStatusLabel gets status None, which hides the
                                // progress bar, the confirm button and the signature layout.
                                if (result.Status == GatewayAPIResultStatus.OK) {
                                    updateStatusLabel("", "", DeliveryStatus.None.getValue());
                                } else {
                                    error = true;
                                    inProcess = false;
                                }
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                Log.e("Shipment status set", ex.getMessage(), ex);
                                error = true;
                            }
                            if (error) {
                                inProcess = false;
                                ProcessUtil.makeToast(Activity, getString(R.string.shipment_error));
                            }
                        }
                    }).start();
                    signatureStatus = -1;
                }
            });
            confirmSignatureButton = findViewById(R.id.shipmentConfirmSignature);
            confirmSignatureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while a request or poll is outstanding. Otherwise processAction
                    // reads the stored signature status to pick declined (code 100) or the
                    // receiver-then-40 path.
                    if (inProcess) return;

                    processAction();
                }
            });
            shipmentAddManual = findViewById(R.id.shipmentAddManual);
            // The manual package entry button exists only when ProcessUtil.hasManualInput() allows
            // it; otherwise it is hidden.
            if (ProcessUtil.hasManualInput()) {
                shipmentAddManual.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setupDialog();
                    }
                });
            } else {
                shipmentAddManual.setVisibility(View.GONE);
            }
            shipmentAddPackage = findViewById(R.id.shipmentAddPackage);
            shipmentAddPackage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The scanner gets this delivery id with isNew false; its result comes back
                    // through onActivityResult keyed on the Scanned result code.
                    Intent intent = new Intent(Activity, ScanActivity.class);
                    intent.putExtra("deliveryID", shipment.getDeliveryID());
                    intent.putExtra("isNew", false);
                    startActivityForResult(intent, ResponseCode.Scanned.getValue());
                }
            });
            // Shows the starting scanned/remaining label from the package list the shipment
            // arrived with.
            updateScannedPackages();
        } catch (Exception ex) {
            // Any failure while building the screen ends it after a generic error toast.
            FirebaseCrashlytics.getInstance().recordException(ex);
            ProcessUtil.makeToast(Activity,  getString(R.string.error_generic));
            Activity.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null when setupLayout failed and the screen is already finishing.
        if (shipment == null) return;

        // Restores the signature panel for the three signature states, for instance when the
        // shipment arrives already waiting or the user returns from the messaging app.
        if (shipment.getStatus().intValue() == DeliveryStatus.WaitingSignature.getValue() ||
                shipment.getStatus().intValue() == DeliveryStatus.SignatureConfirmed.getValue() ||
                shipment.getStatus().intValue() == DeliveryStatus.SignatureDeclined.getValue())
        {
            boolean waitingForSignature = false;
            if (shipment.getStatus().intValue() == DeliveryStatus.WaitingSignature.getValue()) {
                waitingForSignature = true;
                // Waiting resumes the poll, which posts its first request four seconds later.
                doMessageTask();
            }
            updateStatus(shipment.getStatus());
            // The form is hidden and the signature panel shown; the image appears only when
            // confirmed and the progress bar only while waiting.
            setVisible(
                    false,
                    true,
                    shipment.getStatus().intValue() == DeliveryStatus.SignatureConfirmed.getValue(),
                    waitingForSignature
            );
        }
        // Runs for every status, so a stored signature is shown or hidden to match the shipment.
        setSignatureImage();
    }

    /**
     * Ends the signature poll with the screen; a poll that is running when it closes does not
     * queue another.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(messageTask);
        super.onDestroy();
    }

    private void setupDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_input, null);
        final TextInputEditText input = v.findViewById(R.id.InputSdglfdNr);
        try {
            // Gives a numeric keypad; HideReturnsTransformationMethod then shows the typed digits
            // instead of masking them.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        final AlertDialog dialog = new MaterialAlertDialogBuilder(Activity)
                .setTitle(getString(R.string.manual_input))
                .create();

        MaterialButton cancelButton = v.findViewById(R.id.dialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        MaterialButton submitButton = v.findViewById(R.id.dialogSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (input.getText().toString().trim().length() == 0) {
                    ProcessUtil.makeToast(Activity, getString(R.string.manual_input_validation));
                } else {
                    // This uses ProcessUtil.parseNumber, not the phone-number parser of this
                    // class.
                    String text = ProcessUtil.parseNumber(input.getText().toString());
                    if (text == "") {
                        ProcessUtil.makeToast(Activity, getString(R.string.manual_input_invalid));
                    } else {
                        // The dialog is passed so processAddPackage shows a loading toast and
                        // dismisses it after a valid add.
                        processAddPackage(text, shipment.getDeliveryID(), dialog);
                    }
                }
            }
        });

        dialog.setView(v);
        dialog.show();
        ProcessUtil.openKeyboard(Activity, input);
    }

    /**
     * Posts to the UI thread so callers on worker threads can use it. The four flags set the
     * signature image, progress bar, default form and signature panel independently.
     */
    private void setVisible(final boolean defaultShow, final boolean signatureShow, final boolean signatureImage, final boolean progressBarShow) {
        ShipmentActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (signatureImage) {
                    signatureImageView.setVisibility(View.VISIBLE);
                } else {
                    signatureImageView.setVisibility(View.GONE);
                }
                if (progressBarShow) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                if (defaultShow) {
                    defaultLayout.setVisibility(View.VISIBLE);
                } else {
                    defaultLayout.setVisibility(View.GONE);
                }
                if (signatureShow) {
                    signatureLayout.setVisibility(View.VISIBLE);
                } else {
                    signatureLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void processAddPackage(String id, Integer deliveryID, Dialog dialog) {
        // The loading toast appears only for the manual-entry path, which is the one that passes a
        // dialog.
        if (dialog != null)
            ProcessUtil.makeToast(Activity, getString(R.string.loading));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new GsonBuilder().create();

                    // The package id is URL-encoded and the delivery id appended as a number; the
                    // request blocks this worker thread.
                    String jsonText = HttpRequest.readJsonTextFromUrl("https://api.delivery.example/addpackage/?id=" + URLEncoder.encode(id, "UTF-8") + "&deliveryid=" + deliveryID);
                    APIAddPackageToDeliveryResult result = gson.fromJson(jsonText, APIAddPackageToDeliveryResult.class);
                    // An OK reply with IsValid adds the package. An OK reply with IsValid false
                    // toasts the server's own Message, and any other reply or an exception toasts
                    // a generic error.
                    if (result.Status == GatewayAPIResultStatus.OK) {
                        if (result.IsValid) {
                            // Builds the same kind of intent the scanner returns, so manual and
                            // scanned packages share processOnAddPackage.
                            Intent intent = new Intent();
                            intent.putExtra("isNew", false);
                            intent.putExtra("packageid", id);
                            processOnAddPackage(intent);
                            if (dialog != null)
                                dialog.dismiss();
                        } else {
                            inProcess = false;
                            ShipmentActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProcessUtil.makeToast(Activity, result.Message);
                                }
                            });
                        }
                    } else {
                        inProcess = false;
                        ShipmentActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProcessUtil.makeToast(Activity, getString(R.string.error_generic));
                            }
                        });
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ShipmentActivity.this.runOnUiThread(new Runnable() {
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

    private void onProcessSetStatus(String statusCode, String message, String receiver) {
        // The progress toast shows at once, while the request runs on a worker thread.
        ProcessUtil.makeToast(Activity, "Obrada u tijeku");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean error = false;
                try {
                    Gson gson = new GsonBuilder().create();
                    // Code, message and receiver are URL-encoded; the distributor id and delivery
                    // id are appended as they are.
                    String jsonText = HttpRequest.readJsonTextFromUrl("https://api.delivery.example/setstatus/?code=" + URLEncoder.encode(statusCode, "UTF-8") + "&message=" + URLEncoder.encode(message, "UTF-8") + "&userid=" + ProcessUtil.getDistributorID() + "&deliveryid=" + ShipmentActivity.shipment.getDeliveryID() + "&receiver=" + URLEncoder.encode(receiver, "UTF-8"));
                    APISetStatusResult result = gson.fromJson(jsonText, APISetStatusResult.class);
                    if (result.Status == GatewayAPIResultStatus.OK) {
                        // Success reports Processed to the caller and closes the screen, and no
                        // further UI update happens here.
                        Activity.setResult(ResponseCode.Processed.getValue());
                        Activity.finish();
                    } else {
                        error = true;
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    Log.e("Shipment status set", ex.getMessage(), ex);
                    error = true;
                }
                // A failed reply or an exception frees inProcess so the user can try again.
                if (error) {
                    inProcess = false;
                    ProcessUtil.makeToast(Activity, getString(R.string.shipment_error));
                }
            }
        }).start();
    }

    private void updateScannedPackages() {
        // The remaining count excludes packages already processed, e.g. 3 packages with 1
        // processed gives 2.
        Integer packageCount = shipment.getPackageCount() - shipment.getProcessed();
        // Empty entries are skipped, so for the list ",123,456" the pieces "", "123" and "456"
        // give a count of 2.
        String[] sdglfdNrs = shipment.getSdglfdNrList().split(",");
        Integer scannedCount = 0;
        for (int i = 0; i < sdglfdNrs.length; i++) {
            if (sdglfdNrs[i].trim().length() == 0) continue;

            scannedCount++;
        }
        // Stored for processAction, which asks for confirmation whenever this differs from the
        // remaining count.
        ShipmentActivity.this.scannedCount = scannedCount;
        final Integer finalScanned = scannedCount;
        // processAddPackage calls this from a worker thread, so the label is set on the UI thread.
        ShipmentActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lblScannedCount.setText(finalScanned + "/" + packageCount);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatch uses the result code only. Both ScanActivity and SignatureActivity report here,
        // and Processed from either closes this screen with the same result.
        if (resultCode == ResponseCode.Processed.getValue()) {
            Activity.setResult(ResponseCode.Processed.getValue());
            Activity.finish();
        } else if (resultCode == ResponseCode.Scanned.getValue()) {
            // A Scanned result must carry the "packageid" extra, which is appended to the
            // shipment's list.
            processOnAddPackage(data);
        } else if (resultCode == ResponseCode.ERROR_PROCESSING.getValue()) {
            ProcessUtil.makeToast(Activity, getString(R.string.shipment_error));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Normalizes a phone number to the local 09x mobile format; returns "" when it is not a mobile number
    private static String parseNumber(String text) {
        // Example: "+385 91 000 0000" loses its spaces to give "+385910000000", gains a leading
        // zero to give "0+385910000000", and has "0+385" replaced by "0" to give "0910000000",
        // which passes the 09x check.
        String contact = "";
        if (text != null && text.trim().length() > 0) {
            text = text.trim();
            text = text.replace("\\", "");
            text = text.replace("-", "");
            text = text.replace(".", "");
            text = text.replace(",", "");
            text = text.replace(" ", "");
            text = text.replace("/", "");
            // Numbers written without a leading zero get one, so "38591..." becomes "038591..."
            // and then "091..." through the "0385" rule.
            if (!text.startsWith("0")) {
                text = "0" + text;
            }
            if (text.startsWith("0385")) {
                text = "0" + text.substring(4);
            }
            if (text.startsWith("0+385")) {
                text = "0" + text.substring(5);
            }
            // Only numbers starting 091 to 099 are returned; anything else yields "", which
            // callers treat as invalid.
            if (text.startsWith("099") || text.startsWith("098") || text.startsWith("097") || text.startsWith("096") || text.startsWith("095") || text.startsWith("094") || text.startsWith("093") || text.startsWith("092") || text.startsWith("091")) {
                contact = text;
            }
        }
        return contact;
    }

    private void updateStatusLabel(final String text, final String text2, final Integer status) {
        // Runs on the UI thread so worker threads and the poll can call it; the whole update is
        // one posted runnable.
        Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lblStatus.setText(text);
                    // A blank text hides the signature status title; a blank second text hides
                    // both SMS labels.
                    if (text.trim().length() == 0) {
                        lblStatusTitle.setVisibility(View.GONE);
                    } else {
                        lblStatusTitle.setVisibility(View.VISIBLE);
                    }
                    lblStatusTitle.invalidate();
                    lblStatusTitle.requestLayout();
                    lblStatus.invalidate();
                    lblStatus.requestLayout();
                    lblStatusSms.setText(text2);
                    if (text2.trim().length() == 0) {
                        lblStatusSmsTitle.setVisibility(View.GONE);
                        lblStatusSms.setVisibility(View.GONE);
                    } else {
                        lblStatusSmsTitle.setVisibility(View.VISIBLE);
                        lblStatusSms.setVisibility(View.VISIBLE);
                    }
                    lblStatusSmsTitle.invalidate();
                    lblStatusSmsTitle.requestLayout();
                    lblStatusSms.invalidate();
                    lblStatusSms.requestLayout();
                    // setSignatureImage runs right after and sets visibility from the stored
                    // signature, so a non-empty signature is shown whatever the status.
                    if (status.intValue() == DeliveryStatus.SignatureConfirmed.getValue()) {
                        signatureImageView.setVisibility(View.VISIBLE);
                    } else {
                        signatureImageView.setVisibility(View.GONE);
                    }
                    setSignatureImage();
                    // The confirm button shows only for a status strictly above WaitingSignature
                    // and below SMSError.
                    if (status.intValue() >= DeliveryStatus.SMSError.getValue() || status.intValue() <= DeliveryStatus.WaitingSignature.getValue()) {
                        confirmSignatureButton.setVisibility(View.GONE);
                    } else {
                        confirmSignatureButton.setVisibility(View.VISIBLE);
                    }
                    confirmSignatureButton.invalidate();
                    confirmSignatureButton.requestLayout();
                    // The progress bar shows for any status from None through WaitingSignature.
                    if (status.intValue() < DeliveryStatus.None.getValue() || status.intValue() > DeliveryStatus.WaitingSignature.getValue()) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.invalidate();
                    progressBar.requestLayout();
                    // Only status None shows the selection form.
                    if (status.intValue() == DeliveryStatus.None.getValue()) {
                        defaultLayout.setVisibility(View.VISIBLE);
                    } else {
                        defaultLayout.setVisibility(View.GONE);
                    }
                    defaultLayout.invalidate();
                    defaultLayout.requestLayout();
                    // Any status above None swaps the default form for the signature panel. None
                    // brings the form back.
                    if (status.intValue() > DeliveryStatus.None.getValue()) {
                        signatureLayout.setVisibility(View.VISIBLE);
                    } else {
                        signatureLayout.setVisibility(View.GONE);
                    }
                    signatureLayout.invalidate();
                    signatureLayout.requestLayout();
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
    }

    private void updateStatus(Integer status) {
        // This local signatureStatus hides the static field of the same name, which is left
        // untouched.
        String smsStatus = "";
        String signatureStatus = "";
        // An SMS error shows only the error line, with no SMS progress lines.
        if (status.intValue() == DeliveryStatus.SMSError.getValue()) {
            signatureStatus = signatureStatus + getString(R.string.shipment_info_sms_error);
        } else {
            // SMS progress lines appear only when the server sent the SMS and a message id is
            // known. For example, smsStatus 3 gives three lines: sending, sent and received.
            if (!sendFromDevice && shipment.getMessageID().longValue() != -1) {
                smsStatus = smsStatus + getString(R.string.shipment_info_sms_sending) + "\n";
                if (shipment.getSmsStatus() >= 2) {
                    smsStatus = smsStatus + getString(R.string.shipment_info_sms_sent) + "\n";
                }
                if (shipment.getSmsStatus() >= 3) {
                    smsStatus = smsStatus + getString(R.string.shipment_info_sms_received) + "\n";
                }
            }
            // Any status not below None gets the waiting line, then a confirmed or declined line
            // is added after it.
            if (status.intValue() >= DeliveryStatus.None.getValue()) {
                signatureStatus = signatureStatus + getString(R.string.shipment_info_signature_waiting) + "\n";
            }
            if (status.intValue() == DeliveryStatus.SignatureConfirmed.getValue()) {
                signatureStatus = signatureStatus + getString(R.string.shipment_info_signature_confirmed) + "\n";
            } else if (status.intValue() == DeliveryStatus.SignatureDeclined.getValue()) {
                signatureStatus = signatureStatus + getString(R.string.shipment_info_signature_declined) + "\n";
            }
        }
        // Both texts and the raw status go to updateStatusLabel, which also chooses which panels
        // are visible.
        updateStatusLabel(signatureStatus, smsStatus, status);
    }

    private void processOnAddPackage(Intent data) {
        // The id is appended with a leading comma; the empty piece this can create is skipped by
        // the count, so "" plus "123" gives ",123" and a count of 1.
        shipment.setSdglfdNrList(shipment.getSdglfdNrList() + "," + data.getStringExtra("packageid"));
        updateScannedPackages();
    }

    public void onProcessNonContact() {
        // One Gson instance is shared by the worker threads of both dialog buttons.
        final Gson gson = new GsonBuilder().create();
        View v = getLayoutInflater().inflate(R.layout.dialog_contact, null);
        final TextInputEditText input = v.findViewById(R.id.InputContactNumber);
        // The input is prefilled with the shipment's stored contact when it is not blank.
        if (shipment.getContact() != null && shipment.getContact().trim().length() > 0) {
            input.setText(shipment.getContact());
        }
        final AlertDialog dialog = new MaterialAlertDialogBuilder(Activity)
                .setTitle(getString(R.string.shipment_contact_dialog_title))
                .create();
        MaterialButton cancelButton = v.findViewById(R.id.dialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.dialogSendDevice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    InputMethodManager inputMgr = (InputMethodManager) ShipmentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The try block covers the case where no view has focus.
                    inputMgr.hideSoftInputFromWindow(ShipmentActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception ex) {
                }

                // Validation uses the local parseNumber, so only 09x mobile numbers are accepted.
                String contact = input.getText().toString();
                String errorMessage = "";
                if (contact.trim().length() == 0) {
                    errorMessage = getString(R.string.shipment_contact_error);
                } else {
                    contact = parseNumber(contact);
                    if (contact.length() == 0) {
                        errorMessage = getString(R.string.shipment_contact_error_invalid);
                    } else {
                        // Set before anything else so later status texts leave out server SMS
                        // progress.
                        sendFromDevice = true;
                        dialog.dismiss();
                        // Opens the device's messaging app addressed to the number with the
                        // shipment's message as the body, via the smsto scheme and the sms_body
                        // extra.
                        Intent sendIntent = new Intent("android.intent.action.SENDTO");
                        sendIntent.setData(Uri.parse("smsto:" + contact));
                        sendIntent.putExtra("sms_body", ShipmentActivity.shipment.getMessage());
                        Activity.startActivity(sendIntent);
                        inProcess = true;
                        // The waiting status is shown at once, before the server replies, so the
                        // signature panel and progress bar appear immediately.
                        updateStatusLabel("", "", DeliveryStatus.WaitingSignature.getValue());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Tells the server to expect a signature without sending an
                                    // SMS itself.
                                    String jsonText = HttpRequest.readJsonTextFromUrl("https://api.delivery.example/asksignature/?deliveryid=" + ShipmentActivity.shipment.getDeliveryID() + "&sendmessage=false");
                                    APIAskSignatureResult result = gson.fromJson(jsonText, APIAskSignatureResult.class);
                                    if (result.Status == GatewayAPIResultStatus.OK) {
                                        // A message id of -1 keeps SMS progress lines hidden, and
                                        // the poll then sends messageid=-1.
                                        ShipmentActivity.shipment.setMessageID(-1L);
                                        ShipmentActivity.shipment.setStatus(DeliveryStatus.WaitingSignature.getValue());
                                        updateStatus(DeliveryStatus.WaitingSignature.getValue());
                                        // Polling starts only after an OK reply; any other reply
                                        // or an exception just frees inProcess.
                                        doMessageTask();
                                    } else {
                                        inProcess = false;
                                    }
                                } catch (Exception ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    inProcess = false;
                                }
                            }
                        }).start();
                    }
                }
                // This is a reference check against the literal. Either error is shown as found.
                if (errorMessage != "") {
                    ProcessUtil.makeToast(Activity, errorMessage);
                }
            }
        });
        v.findViewById(R.id.dialogSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    InputMethodManager inputMgr = (InputMethodManager) ShipmentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard first; with no focused view the call throws and is
                    // ignored.
                    inputMgr.hideSoftInputFromWindow(ShipmentActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception ex) {
                }

                String errorMessage = "";
                try {
                    // While a request is outstanding the click is ignored, and the return leaves
                    // the try block before any toast.
                    if (inProcess) return;
                    String contact = input.getText().toString();
                    if (contact.trim().length() == 0) {
                        errorMessage = getString(R.string.shipment_contact_error);
                    } else {
                        contact = parseNumber(contact);
                        if (contact.length() == 0) {
                            errorMessage = getString(R.string.shipment_contact_error_invalid);
                        } else {
                            final String finalNumber = contact;
                            // Cleared so the server's SMS progress lines are shown while waiting.
                            sendFromDevice = false;
                            inProcess = true;
                            updateStatusLabel("", "", DeliveryStatus.WaitingSignature.getValue());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The server is asked to send the SMS itself to the
                                        // URL-encoded number.
                                        String jsonText = HttpRequest.readJsonTextFromUrl("https://api.delivery.example/asksignature/?deliveryid=" + ShipmentActivity.shipment.getDeliveryID() + "&sendmessage=true&contact=" + URLEncoder.encode(finalNumber, "UTF-8"));
                                        APIAskSignatureResult result = gson.fromJson(jsonText, APIAskSignatureResult.class);
                                        if (result.Status == GatewayAPIResultStatus.OK) {
                                            // The returned Data is the message id that each poll
                                            // passes back to the server.
                                            shipment.setMessageID(result.Data);
                                            shipment.setStatus(DeliveryStatus.SMSSending.getValue());
                                            updateStatus(DeliveryStatus.SMSSending.getValue());
                                            doMessageTask();
                                        } else {
                                            inProcess = false;
                                        }
                                    } catch (Exception ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                        ProcessUtil.makeToast(Activity, ex.getMessage() + " " + ex.getStackTrace().toString());
                                        inProcess = false;
                                    }
                                }
                            }).start();
                            // The dialog closes as soon as the request starts, without waiting for
                            // the reply.
                            dialog.dismiss();
                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    errorMessage = getString(R.string.error_generic);
                }
                if (errorMessage.length() > 0) {
                    ProcessUtil.makeToast(Activity, errorMessage);
                }
            }
        });
        dialog.setView(v);
        dialog.show();
        ProcessUtil.openKeyboard(Activity, input);
    }

    private void setSignatureImage() {
        // The signature is held as a data URL; null is treated as empty, which hides the image.
        String dataUrl = shipment.getSignature();
        if (dataUrl == null) {
            dataUrl = "";
        }
        if (dataUrl.trim().length() <= 0) {
            signatureImageView.setVisibility(View.GONE);
        } else {
            // The header before the first comma is dropped. With no comma, indexOf returns -1 and
            // substring(0) decodes the whole string.
            int commaIndex = dataUrl.indexOf(",");
            String base64Data = dataUrl.substring(commaIndex + 1);

            byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
            // BitmapFactory returns null for bytes it cannot decode, which leaves the view without
            // an image.
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            signatureImageView.setImageBitmap(decodedByte);

            signatureImageView.setVisibility(View.VISIBLE);
        }
        signatureImageView.invalidate();
        signatureImageView.requestLayout();
    }

    // Polls the signature status every 4 seconds until it reaches a final state or the screen closes
    private void doMessageTask() {
        // Created only once; reusing the same runnable lets removeCallbacks cancel whatever poll
        // is queued.
        if (messageTask == null) {
            messageTask = new Runnable() {
                @Override
                public void run() {
                    // The handler runs on the main looper, so each round starts its own thread for
                    // the blocking request.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean runningTask = false;
                            try {
                                Gson gson = new GsonBuilder().create();
                                // The delivery id and the message id go with every round; on the
                                // device-SMS path the message id is -1.
                                String jsonText = HttpRequest.readJsonTextFromUrl("https://api.delivery.example/getsignatureinfo/?deliveryid=" + ShipmentActivity.shipment.getDeliveryID() + "&messageid=" + ShipmentActivity.shipment.getMessageID().toString());
                                APISignatureInfoResult result = gson.fromJson(jsonText, APISignatureInfoResult.class);
                                if (result.Status == GatewayAPIResultStatus.OK) {
                                    int status = result.Data;
                                    // The reply is copied into the shipment so onResume and the
                                    // confirm button see the latest SMS state, status and
                                    // signature.
                                    shipment.setSmsStatus(result.SmsStatus);
                                    shipment.setStatus(status);
                                    shipment.setSignature(result.Signature);
                                    updateStatus(status);
                                    // A status above WaitingSignature, such as SignatureConfirmed,
                                    // or None after a cancel ends the poll and frees inProcess.
                                    if (status > DeliveryStatus.WaitingSignature.getValue() || status == DeliveryStatus.None.getValue()) {
                                        runningTask = false;
                                        inProcess = false;
                                        handler.removeCallbacks(messageTask);
                                    } else {
                                        runningTask = true;
                                    }
                                } else {
                                    // A non-OK reply frees inProcess but keeps polling.
                                    inProcess = false;
                                    runningTask = true;
                                }
                                // A new round is queued only while the screen is alive.
                                if (runningTask && !Activity.isDestroyed()) {
                                    handler.postDelayed(messageTask, 4000L);
                                }
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                ProcessUtil.makeToast(Activity, ex.getMessage() + " " + ex.getStackTrace().toString());
                                inProcess = false;
                            }
                        }
                    }).start();
                }
            };
        }
        // The first round runs four seconds after this call.
        handler.postDelayed(messageTask, 4000L);
    }

    /**
     * Handles the chosen action. For contactless delivery, a status of None means no signature has
     * been requested yet, so the contact dialog opens. A declined signature is sent as code 100.
     * Any other status asks for the receiver and then sends code 40.
     */
    private void processAction() {
        if (selectedMainOption.equals(1)) {
            if (shipment.getStatus() == DeliveryStatus.None.getValue()) {
                // Example: 2 scanned of 3 remaining opens a confirmation first; the contact dialog
                // follows only if the user agrees.
                if (scannedCount != shipment.getPackageCount() - shipment.getProcessed()) {
                    setConfirmDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onProcessNonContact();
                        }
                    });
                } else {
                    onProcessNonContact();
                }
                // The contact dialog takes over from here, so none of the status branches below
                // run.
                return;
            } else if (shipment.getStatus() == DeliveryStatus.SignatureDeclined.getValue()) {
                // The same code and message as refusal reason index 5 with its sub-message entry
                // 7.
                onProcessSetStatus("100", "ODBIJA POTPISATI PRIMITAK", "");
            } else {
                setReceiverDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Code 40 is also deliveryOptionsCodes[0], the code of a plain delivery.
                        onProcessSetStatus("40", "", ShipmentActivity.Receiver);
                    }
                });
            }
        } else {
            if (selectedMainOption.intValue() == 0) {
                // When no receiver is known, the dialog stores one and calls processAction again,
                // and this check then passes.
                if (ShipmentActivity.Receiver.trim().length() == 0) {
                    setReceiverDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            processAction();
                        }
                    });
                    return;
                }
                if (scannedCount != shipment.getPackageCount() - shipment.getProcessed()) {
                    setConfirmDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Option 0 opens the signature screen carrying code 40; option 1 sends
                            // code 71 directly with the receiver name.
                            if (selectedDeliveryOption.intValue() == 0) {
                                startSignatureActivity();
                            } else {
                                onProcessSetStatus(deliveryOptionsCodes[selectedDeliveryOption].toString(), "", ShipmentActivity.Receiver);
                            }
                        }
                    });
                } else {
                    if (selectedDeliveryOption.intValue() == 0) {
                        startSignatureActivity();
                    } else {
                        onProcessSetStatus(deliveryOptionsCodes[selectedDeliveryOption].toString(), "", ShipmentActivity.Receiver);
                    }
                }
            } else {
                // Example: reason index 5 with message 1 sends code "100" and
                // refuseOption100Message[1]. Reasons without a list send an empty message.
                final Integer code = refuseOptionsCodes[selectedRefuseOptionIndex];
                String message = "";
                if (selectedRefuseOptionIndex == 0) {
                    message = refuseOption131Message[selectedRefuseMessageIndex];
                } else if (selectedRefuseOptionIndex == 3) {
                    message = refuseOption110Message[selectedRefuseMessageIndex];
                } else if (selectedRefuseOptionIndex == 5) {
                    message = refuseOption100Message[selectedRefuseMessageIndex];
                } else if (selectedRefuseOptionIndex == 8) {
                    message = refuseOption77Message[selectedRefuseMessageIndex];
                } else if (selectedRefuseOptionIndex == 9) {
                    message = refuseOption95Message[selectedRefuseMessageIndex];
                }
                final String finalMessage = message;
                if (scannedCount != shipment.getPackageCount() - shipment.getProcessed()) {
                    setConfirmDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onProcessSetStatus(code.toString(), finalMessage, "");
                        }
                    });
                } else {
                    onProcessSetStatus(code.toString(), finalMessage, "");
                }
            }
        }
    }

    private void startSignatureActivity() {
        // The delivery id, the selected delivery code and the receiver go to the signature screen.
        // Request code 1 is not checked, because onActivityResult switches on the result code.
        Intent signatureIntent = new Intent(Activity, SignatureActivity.class);
        signatureIntent.putExtra("deliveryid", shipment.getDeliveryID());
        signatureIntent.putExtra("code", deliveryOptionsCodes[selectedDeliveryOption]);
        signatureIntent.putExtra("receiver", Receiver);
        startActivityForResult(signatureIntent, 1);
    }

    private void setConfirmDialog(final View.OnClickListener callback) {
        View v = getLayoutInflater().inflate(R.layout.dialog_confirm, null);
        MaterialTextView textView = v.findViewById(R.id.shipmentConfirmSetStatusText);
        // The dialog shows scanned over remaining, e.g. "2/3" for 2 scanned with 3 packages and
        // none processed.
        Integer total = shipment.getPackageCount() - shipment.getProcessed();
        textView.setText(getString(R.string.dialog_confirm_message) + "\n" +
                getString(R.string.dialog_confirm_message_line_2) + ": " + scannedCount + "/" + total);
        final AlertDialog dialog = new MaterialAlertDialogBuilder(Activity)
                .setTitle(getString(R.string.dialog_confirm_title))
                .create();
        MaterialButton cancelButton = v.findViewById(R.id.dialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.dialogSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the callback runs, so a dialog or screen opened by the
                // callback is not left under this one.
                dialog.dismiss();
                callback.onClick(view);
            }
        });
        dialog.setView(v);
        dialog.show();
    }

    private void setReceiverDialog(final View.OnClickListener callback) {
        View v = getLayoutInflater().inflate(R.layout.dialog_receiver, null);
        final TextInputEditText input = v.findViewById(R.id.InputReceiver);
        final AlertDialog dialog = new MaterialAlertDialogBuilder(Activity)
                .setTitle(getString(R.string.manual_receiver))
                .create();
        MaterialButton cancelButton = v.findViewById(R.id.dialogReceiverCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        MaterialButton submitButton = v.findViewById(R.id.dialogReceiverSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank name is rejected and the dialog stays open.
                if (input.getText().toString().trim().length() == 0) {
                    ProcessUtil.makeToast(Activity, getString(R.string.manual_receiver_validation));
                } else {
                    // Stored untrimmed in the static field, where later processAction calls and
                    // startSignatureActivity read it.
                    Receiver = input.getText().toString();
                    dialog.dismiss();
                    callback.onClick(view);
                }
            }
        });

        dialog.setView(v);
        dialog.show();
        ProcessUtil.openKeyboard(Activity, input);
    }
}
