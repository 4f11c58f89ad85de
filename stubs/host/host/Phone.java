/*
 * The phone's part, under Robolectric (the app's host), and no more: the line number and network
 * state, the USIM's smartcard service bound for OcmWorker's Intent as the phone's system resolves
 * it, a WAP browser package for gotoWapPage, the user pressing dialog buttons, and the main looper
 * kept running until the activity finishes. It prints each dialog, the result code and the
 * activity started at the end. Never destroy the activity: onDestroy calls System.exit(0).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.skt.skaf.l001f00006.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Phone {
    /** The phone's one USIM: it outlives an app run, as OcmWorker's binding does. */
    public static final UsimCard USIM = new UsimCard();
    public static final String WAP_PACKAGE = "com.skt.skaf.l000400002";
    public static final File POUCH = new File("/data/skaf/share/PouchIN.dat");

    public String lineNumber = "01012345678";
    public boolean network = true;
    public boolean answerYes = true;
    /** Where to save a PNG of the screen while the first dialog is open, or null. */
    public File screenshot;
    /** Each dialog shown, as "title: message". */
    public final List<String> dialogs = new ArrayList<String>();
    public ActivityController<MainActivity> controller;

    public static Intent fromApp(String job, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tcafromapp://job"))
                .putExtra("JOB_DESCRIPTION", job).putExtra("HTTP_OPEN_URL", url).putExtra("VIEW_TYPE", "A");
    }

    public static Intent fromAppAction(String job, String url) {
        return new Intent("TCA_APP_ACTION").putExtra("com.skt.skaf.COL.URI", (job + "|" + url).getBytes());
    }

    public static Intent fromWeb(String job, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("tca://JOB_DESCRIPTION=" + job + ";HTTP_OPEN_URL=" + url));
    }

    /** The WAP browser hands over its pouch file: binary fields around the URL and the job. */
    public static Intent fromWap(String job, String url) throws IOException {
        POUCH.getParentFile().mkdirs();
        Files.write(POUCH.toPath(), ("\u0001\u0000" + url + "\u0000\u0002\u0000" + job + "\u0000").getBytes());
        return new Intent("TCA_WAP_ACTION");
    }

    public MainActivity launch(Intent intent) {
        prepare();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** The phone's settings, its USIM's service and its WAP browser, before an app starts. */
    public void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setLine1Number(lineNumber);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                network ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sktelecom.smartcard.ISmartcard"),
                new ComponentName("com.sktelecom.smartcard", "com.sktelecom.smartcard.SmartcardService"), USIM);
        ComponentName wap = new ComponentName(WAP_PACKAGE, WAP_PACKAGE + ".Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wap);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wap, launcher);
    }

    /** Runs the main looper, answering dialogs, until the activity finishes; gives the result code. */
    public int run(long timeoutMillis) throws Exception {
        MainActivity activity = controller.get();
        long end = System.currentTimeMillis() + timeoutMillis;
        AlertDialog answered = null;
        while (!activity.isFinishing()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the activity did not finish; dialogs: " + dialogs);
            }
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                answered = dialog;
                answer(dialog);
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        int result = shadowOf(activity).getResultCode();
        System.out.println("[phone] result code " + result);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next != null) {
            byte[] uri = next.getByteArrayExtra("com.skt.skaf.COL.URI");
            System.out.println("[phone] started " + next.getAction() + " " + (uri != null ? new String(uri) : next.getData())
                    + (next.getComponent() != null ? " in " + next.getComponent().getPackageName() : ""));
        }
        return result;
    }

    private void answer(AlertDialog dialog) throws IOException {
        String shown = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        dialogs.add(shown);
        System.out.println("[phone] dialog " + shown);
        if (screenshot != null) {
            save(dialog, screenshot);
            screenshot = null;
        }
        Button no = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        boolean yesNo = no != null && no.getVisibility() == View.VISIBLE;
        Button press = yesNo && !answerYes ? no : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (press == null || press.getVisibility() != View.VISIBLE) {
            press = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        }
        System.out.println("[phone] pressed " + press.getText());
        press.performClick();
    }

    private void save(AlertDialog dialog, File file) throws IOException {
        View screen = controller.get().getWindow().getDecorView();
        View box = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        canvas.translate((screen.getWidth() - box.getWidth()) / 2f, (screen.getHeight() - box.getHeight()) / 2f);
        box.draw(canvas);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[phone] saved " + file);
    }
}
