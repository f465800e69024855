package hr.galbelix.noncontactdelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import hr.galbelix.noncontactdelivery.Enums.DeliveryStatus;
import hr.galbelix.noncontactdelivery.Interface.MainActivity;
import hr.galbelix.noncontactdelivery.Interface.ScanActivity;
import hr.galbelix.noncontactdelivery.Interface.ShipmentActivity;
import hr.galbelix.noncontactdelivery.Interface.SignatureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.StandInServer;

public class ShipmentActivityTest extends AppDriver {
    @Test
    public void showsTheShipment() throws Exception {
        ShipmentActivity shipment = openShipment("4711", "10000001");
        assertEquals("10000001", text(shipment, R.id.shipmentNumber));
        assertEquals("Ana Horvat", text(shipment, R.id.shipmentReceiver));
        assertEquals("Ilica 12", text(shipment, R.id.shipmentStreet));
        assertEquals("10000", text(shipment, R.id.shipmentZipcode));
        assertEquals("Zagreb", text(shipment, R.id.shipmentPlace));
        assertEquals("Da", text(shipment, R.id.shipmentIsCargoText));
        assertTrue(shipment.findViewById(R.id.shipmentPackageCountName).isShown());
        assertEquals("3", text(shipment, R.id.shipmentPackageCountValue));
        assertEquals("125.50 KN", text(shipment, R.id.shipmentCostRansomValue));
        assertEquals("30.00 KN", text(shipment, R.id.shipmentCostExworkValue));
        assertEquals("1/3", text(shipment, R.id.shipment_scannedCount));

        ShipmentActivity single = openShipment("4711", "20000001");
        assertEquals("Ne", text(single, R.id.shipmentIsCargoText));
        assertFalse(single.findViewById(R.id.shipmentPackageCountValue).isShown());
        assertFalse(single.findViewById(R.id.shipmentCostRansomValue).isShown());
        assertFalse(single.findViewById(R.id.shipmentCostExworkValue).isShown());
    }

    @Test
    public void packagesAreAddedByScanAndByHand() throws Exception {
        ShipmentActivity shipment = openShipment("4711", "10000001");
        shipment.findViewById(R.id.shipmentAddPackage).performClick();
        ScanActivity scanner = next(shipment, ScanActivity.class);
        assertFalse(scanner.getIntent().getBooleanExtra("isNew", true));
        scan(scanner, "019100110000002");
        returnResult(scanner, shipment);
        assertEquals("2/3", text(shipment, R.id.shipment_scannedCount));

        shipment.findViewById(R.id.shipmentAddManual).performClick();
        typeInDialog(R.id.InputSdglfdNr, "20000001");
        clickInDialog(R.id.dialogSubmit);
        waitForToast("Paket ne pripada ovoj pošiljci");
        typeInDialog(R.id.InputSdglfdNr, "10000003");
        clickInDialog(R.id.dialogSubmit);
        waitFor(() -> "3/3".equals(text(shipment, R.id.shipment_scannedCount)));
        assertFalse(dialog().isShowing());
        assertEquals(3, server.deliveries.get(1).packages.size());

        ShipmentActivity withoutManualInput = openShipment("4712", "30000001");
        assertEquals(View.GONE, withoutManualInput.findViewById(R.id.shipmentAddManual).getVisibility());
    }

    @Test
    public void deliveredWithTheSignaturePageOrOnThePostOffice() throws Exception {
        MainActivity main = signIn("4711");
        scanFromMain(main, "10000001");
        ShipmentActivity shipment = next(main, ShipmentActivity.class);
        choose(shipment, R.id.mainDrop, 0);
        shipment.findViewById(R.id.shipmentSubmit).performClick();
        receiver(" ");
        waitForToast(shipment.getString(R.string.manual_receiver_validation));
        receiver("Ana Horvat");
        assertTrue(text(dialog().getWindow().getDecorView(), R.id.shipmentConfirmSetStatusText).endsWith(": 1/3"));
        clickInDialog(R.id.dialogSubmit);

        SignatureActivity signature = next(shipment, SignatureActivity.class);
        String page = shadowOf((WebView) signature.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("https://app.example/signature/?deliveryid=1&code=40&distributorid=17&receiver=Ana%20Horvat", page);
        assertEquals(200, post("https://app.example/signature/", "deliveryid=1&code=40&distributorid=17&receiver=Ana+Horvat&signature=" + signature()));
        page(signature).onAppSuccess();
        returnResult(signature, shipment);
        returnResult(shipment, main);
        waitForToast(main.getString(R.string.main_processed));
        assertEquals(40, (int) server.processed.get("10000001"));
        assertEquals("Ana Horvat", server.deliveries.get(1).receiver);

        shipment = openShipment("4711", "20000001");
        choose(shipment, R.id.mainDrop, 0);
        choose(shipment, R.id.deliveryDrop, 1);
        shipment.findViewById(R.id.shipmentSubmit).performClick();
        receiver("Ivan");
        waitFor(shipment::isFinishing);
        assertEquals(71, (int) server.processed.get("20000001"));
        assertEquals("Ivan", server.deliveries.get(2).receiver);
    }

    @Test
    public void aFailedSignaturePostIsTold() throws Exception {
        ShipmentActivity shipment = openShipment("4711", "20000001");
        choose(shipment, R.id.mainDrop, 0);
        shipment.findViewById(R.id.shipmentSubmit).performClick();
        receiver("Ivan");
        SignatureActivity signature = next(shipment, SignatureActivity.class);
        assertEquals(400, post("https://app.example/signature/", "deliveryid=1&code=40&distributorid=17&receiver=Ivan&signature="));
        assertTrue(SignatureActivity.WebViewJavascriptInterface.class.getMethod("onAppError").isAnnotationPresent(JavascriptInterface.class));
        page(signature).onAppError();
        returnResult(signature, shipment);
        waitForToast(shipment.getString(R.string.shipment_error));
        assertFalse(shipment.isFinishing());
        assertNull(server.processed.get("20000001"));

        // Without a receiver the screen ends before the page loads.
        Intent noReceiver = new Intent(shipment, SignatureActivity.class).putExtra("deliveryid", 1).putExtra("code", 40);
        assertTrue(Robolectric.buildActivity(SignatureActivity.class, noReceiver).setup().get().isFinishing());
    }

    @Test
    public void contactlessSignedByTheRecipientAfterTheServersSms() throws Exception {
        ShipmentActivity shipment = openShipment("4711", "20000001");
        shipment.findViewById(R.id.shipmentSubmit).performClick();
        assertEquals("098/765-432", text(dialog().getWindow().getDecorView(), R.id.InputContactNumber));
        typeInDialog(R.id.InputContactNumber, " ");
        clickInDialog(R.id.dialogSubmit);
        waitForToast(shipment.getString(R.string.shipment_contact_error));
        typeInDialog(R.id.InputContactNumber, "01 234 5678");
        clickInDialog(R.id.dialogSubmit);
        waitForToast(shipment.getString(R.string.shipment_contact_error_invalid));
        typeInDialog(R.id.InputContactNumber, "098/765-432");
        clickInDialog(R.id.dialogSubmit);

        waitFor(() -> text(shipment, R.id.lblStatusSMS).contains(shipment.getString(R.string.shipment_info_sms_received)));
        assertTrue(text(shipment, R.id.lblStatusSMS).contains(shipment.getString(R.string.shipment_info_sms_sent)));
        assertTrue(text(shipment, R.id.lblStatus).contains(shipment.getString(R.string.shipment_info_signature_waiting)));
        assertTrue(shipment.findViewById(R.id.progress_bar).isShown());
        assertFalse(shipment.findViewById(R.id.layoutDefault).isShown());
        StandInServer.Sms sms = server.messages.get(1L);
        assertEquals("098765432", sms.to);

        assertEquals(200, post(sms.text.substring(sms.text.indexOf("https://")), "deliveryid=1&answer=sign&signature=" + signature()));
        waitFor(() -> shipment.findViewById(R.id.shipmentConfirmSignature).isShown());
        assertTrue(text(shipment, R.id.lblStatus).contains(shipment.getString(R.string.shipment_info_signature_confirmed)));
        ImageView image = shipment.findViewById(R.id.imgSignature);
        assertTrue(image.isShown());
        assertNotNull(image.getDrawable());
        assertFalse(shipment.findViewById(R.id.progress_bar).isShown());

        ReflectionHelpers.callInstanceMethod(shipment, "onResume");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shipment.findViewById(R.id.layoutSignature).isShown());
        assertTrue(image.isShown());

        shipment.findViewById(R.id.shipmentConfirmSignature).performClick();
        receiver("Ivan Kovač");
        waitFor(shipment::isFinishing);
        assertEquals(40, (int) server.processed.get("20000001"));
        assertEquals("Ivan Kovač", server.deliveries.get(1).receiver);
    }

    @Test
    public void contactlessCancelledThenDeclinedAfterTheDevicesSms() throws Exception {
        ShipmentActivity shipment = openShipment("4711", "20000001");
        shipment.findViewById(R.id.shipmentSubmit).performClick();
        typeInDialog(R.id.InputContactNumber, "01 234 5678");
        clickInDialog(R.id.dialogSendDevice);
        waitForToast(shipment.getString(R.string.shipment_contact_error_invalid));
        typeInDialog(R.id.InputContactNumber, "098/765-432");
        clickInDialog(R.id.dialogSendDevice);
        Intent sms = shadowOf(shipment).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:098765432", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("https://app.example/sign/?deliveryid=1"));
        waitFor(() -> text(shipment, R.id.lblStatus).contains(shipment.getString(R.string.shipment_info_signature_waiting)));
        assertFalse(shipment.findViewById(R.id.lblStatusSMS).isShown());

        shipment.findViewById(R.id.shipmentCancelSignature).performClick();
        waitFor(() -> shipment.findViewById(R.id.layoutDefault).isShown());
        assertFalse(shipment.findViewById(R.id.layoutSignature).isShown());
        assertEquals(StandInServer.NONE, server.deliveries.get(1).status);

        shipment.findViewById(R.id.shipmentSubmit).performClick();
        clickInDialog(R.id.dialogSendDevice);
        waitFor(() -> server.deliveries.get(1).status == StandInServer.WAITING);
        assertEquals(200, post("https://app.example/sign/", "deliveryid=1&answer=decline"));
        waitFor(() -> shipment.findViewById(R.id.shipmentConfirmSignature).isShown());
        assertTrue(text(shipment, R.id.lblStatus).contains(shipment.getString(R.string.shipment_info_signature_declined)));
        shipment.findViewById(R.id.shipmentConfirmSignature).performClick();
        waitFor(shipment::isFinishing);
        assertEquals(100, (int) server.processed.get("20000001"));
        assertEquals("ODBIJA POTPISATI PRIMITAK", server.deliveries.get(1).message);

        // Leaving the screen while the signature is awaited ends the poll.
        MainActivity main = signIn("4711");
        scanFromMain(main, "30000001");
        ActivityController<ShipmentActivity> left = Robolectric.buildActivity(ShipmentActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        left.get().findViewById(R.id.shipmentSubmit).performClick();
        clickInDialog(R.id.dialogSubmit);
        typeInDialog(R.id.InputContactNumber, "098/765-432");
        clickInDialog(R.id.dialogSendDevice);
        waitFor(ShipmentActivityTest::polling);
        left.pause().stop().destroy();
        assertFalse(polling());
    }

    @Test
    public void notDeliveredWithAReason() throws Exception {
        ShipmentActivity shipment = openShipment("4711", "20000001");
        choose(shipment, R.id.mainDrop, 2);
        choose(shipment, R.id.refuseDrop, 5);
        choose(shipment, R.id.refuseDropMessage, 2);
        shipment.findViewById(R.id.shipmentSubmit).performClick();
        waitFor(shipment::isFinishing);
        assertEquals(100, (int) server.processed.get("20000001"));
        assertEquals("PRIMATELJ NIJE NARUČIO DOSTAVU", server.deliveries.get(1).message);

        ShipmentActivity holiday = openShipment("4711", "30000001");
        choose(holiday, R.id.mainDrop, 2);
        choose(holiday, R.id.refuseDrop, 1);
        assertFalse(holiday.findViewById(R.id.refuseDropMessageWrap).isShown());
        holiday.findViewById(R.id.shipmentSubmit).performClick();
        clickInDialog(R.id.dialogSubmit);
        waitFor(holiday::isFinishing);
        assertEquals(77, (int) server.processed.get("30000001"));
        assertEquals("", server.deliveries.get(2).message);

        // Typed text filters the reasons: the second one left is the fifth of the full list.
        ShipmentActivity typed = openShipment("4711", "30000002");
        choose(typed, R.id.mainDrop, 2);
        AutoCompleteTextView reason = typed.findViewById(R.id.refuseDrop);
        reason.setText("NEP");
        waitFor(() -> reason.getAdapter().getCount() == 2);
        choose(typed, R.id.refuseDrop, 1);
        typed.findViewById(R.id.shipmentSubmit).performClick();
        waitFor(typed::isFinishing);
        assertEquals(78, (int) server.processed.get("30000002"));

        ShipmentActivity unchosen = openShipment("4711", "10000001");
        choose(unchosen, R.id.mainDrop, 2);
        choose(unchosen, R.id.refuseDrop, 9);
        // No tap leaves a reason's message unchosen, since choosing the reason picks its first one.
        ReflectionHelpers.setField(unchosen, "selectedRefuseMessageIndex", -1);
        unchosen.findViewById(R.id.shipmentSubmit).performClick();
        waitForToast(unchosen.getString(R.string.shipment_validation_refuse));
        assertFalse(unchosen.isFinishing());
    }

    @Test
    public void phoneNumbersAreNormalisedToMobileNumbers() {
        assertEquals("0912345678", normalise("+385 91 234 5678"));
        assertEquals("0981234567", normalise("385 98 123 4567"));
        assertEquals("0951234567", normalise("95.123.4567"));
        assertEquals("", normalise("01 234 5678"));
        assertEquals("", normalise(" "));
    }

    @Test
    public void anSmsErrorShowsOnlyItselfAndNoneBringsTheFormBack() throws Exception {
        ShipmentActivity shipment = openShipment("4711", "20000001");
        ReflectionHelpers.callInstanceMethod(shipment, "updateStatus", ClassParameter.from(Integer.class, DeliveryStatus.SMSError.getValue()));
        assertEquals(shipment.getString(R.string.shipment_info_sms_error), text(shipment, R.id.lblStatus));
        assertFalse(shipment.findViewById(R.id.lblStatusSMS).isShown());
        assertFalse(shipment.findViewById(R.id.shipmentConfirmSignature).isShown());
        assertFalse(shipment.findViewById(R.id.progress_bar).isShown());
        assertTrue(shipment.findViewById(R.id.layoutSignature).isShown());

        ReflectionHelpers.callInstanceMethod(shipment, "updateStatus", ClassParameter.from(Integer.class, DeliveryStatus.None.getValue()));
        assertTrue(shipment.findViewById(R.id.layoutDefault).isShown());
        assertFalse(shipment.findViewById(R.id.layoutSignature).isShown());
    }

    /** Whether the signature poll is queued for its next run. */
    private static boolean polling() {
        Runnable poll = ReflectionHelpers.getStaticField(ShipmentActivity.class, "messageTask");
        return poll != null && ReflectionHelpers.<Handler>getStaticField(ShipmentActivity.class, "handler").hasCallbacks(poll);
    }

    /** Names the receiver in the receiver dialog. */
    private static void receiver(String name) {
        typeInDialog(R.id.InputReceiver, name);
        clickInDialog(R.id.dialogReceiverSubmit);
    }

    private static String normalise(String number) {
        return ReflectionHelpers.callStaticMethod(ShipmentActivity.class, "parseNumber", ClassParameter.from(String.class, number));
    }

    private static SignatureActivity.WebViewJavascriptInterface page(SignatureActivity signature) {
        return (SignatureActivity.WebViewJavascriptInterface) shadowOf((WebView) signature.findViewById(R.id.webView))
                .getJavascriptInterface("androidObj");
    }
}
