package hr.galbelix.noncontactdelivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import hr.galbelix.noncontactdelivery.Interface.MainActivity;
import hr.galbelix.noncontactdelivery.Interface.ScanActivity;
import hr.galbelix.noncontactdelivery.Interface.ShipmentActivity;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * Drives the app as a courier and the system would, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    protected StandInServer server;

    @Before
    public void serve() throws Exception {
        server = StandInServer.serve();
    }

    /**
     * Runs the main looper, a quarter second of its clock at a time, until the condition holds: the
     * app's requests run on other threads, and its polls are timed.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void typeInDialog(int id, String text) {
        ((TextView) dialog().findViewById(id)).setText(text);
    }

    protected static void clickInDialog(int id) {
        dialog().findViewById(id).performClick();
    }

    /** Picks the item at the position of a dropdown, as a tap in its list does. */
    protected static void choose(Activity activity, int id, int position) {
        AutoCompleteTextView dropdown = activity.findViewById(id);
        dropdown.getOnItemClickListener().onItemClick(null, dropdown, position, position);
    }

    /** Posts a form to the stand-in as a page does; returns the reply's status. */
    protected static int post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    /** A drawn signature as the pages send it: a PNG data URL, form-encoded. */
    protected static String signature() throws Exception {
        BufferedImage image = new BufferedImage(60, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.drawLine(2, 15, 58, 4);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return URLEncoder.encode("data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()), "UTF-8");
    }

    protected static MainActivity signIn(String code) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.InputCode, code);
        main.findViewById(R.id.loginSubmit).performClick();
        waitFor(() -> main.findViewById(R.id.mainScan).isShown());
        return main;
    }

    /** Builds the activity that the given one started, from its intent, as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Once the activity finishes, hands its result to the one that started it. */
    protected static void returnResult(Activity from, Activity to) throws InterruptedException {
        waitFor(from::isFinishing);
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** Hands the scanner's callback what zxing decodes from a CODE 128 barcode of the text. */
    protected static void scan(ScanActivity scanner, String text) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 400, 60);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % matrix.getWidth(), i / matrix.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), pixels)));
        BarcodeCallback callback = ReflectionHelpers.getField(scanner, "callback");
        callback.barcodeResult(new BarcodeResult(new MultiFormatReader().decode(image), null));
    }

    /** Scans the barcode from the main screen and returns the scanner's result to it. */
    protected static void scanFromMain(MainActivity main, String barcode) throws Exception {
        main.findViewById(R.id.mainScan).performClick();
        ScanActivity scanner = next(main, ScanActivity.class);
        scan(scanner, barcode);
        returnResult(scanner, main);
    }

    /** Signs in, scans the package's barcode and returns the shipment screen that it opens. */
    protected static ShipmentActivity openShipment(String code, String barcode) throws Exception {
        MainActivity main = signIn(code);
        scanFromMain(main, barcode);
        return next(main, ShipmentActivity.class);
    }
}
