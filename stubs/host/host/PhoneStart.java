/*
 * The phone start: launches MainActivity under Robolectric the way its callers do (not a test:
 * `mvn test` does not run it). Settings, as -D on the mvn command line (README):
 *   phone.launch   app (tcafromapp URI), action (TCA_APP_ACTION), web (tca://), wap (TCA_WAP_ACTION)
 *   phone.job      the job description          phone.url     the server's INIT URL
 *   phone.applets  AIDs on the USIM, by commas    phone.answer  yes or no to a yes/no dialog
 *   phone.line     the line number               phone.network on or off
 *   phone.png      a PNG file for the screen while the first dialog is open
 */
package host;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Reads the phone.* properties into a Phone, puts the listed applets on the shared USIM, builds
 * the Intent for the chosen launch way, then calls launch and run(120000) and prints the applets
 * left on the card.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)     // real pixels and text for phone.png
public class PhoneStart {
    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.lineNumber = System.getProperty("phone.line", phone.lineNumber);
        phone.network = !"off".equals(System.getProperty("phone.network"));
        phone.answerYes = !"no".equals(System.getProperty("phone.answer"));
        String png = System.getProperty("phone.png", "");
        phone.screenshot = png.isEmpty() ? null : new File(png);
        Phone.USIM.setApplets(System.getProperty("phone.applets", "").split(","));
        String job = System.getProperty("phone.job", "D4100000030001-0105-INSTALL-1");
        String url = System.getProperty("phone.url", "http://127.0.0.1:8080/INIT");
        String way = System.getProperty("phone.launch", "app");
        Intent intent = way.equals("action") ? Phone.fromAppAction(job, url)
                : way.equals("web") ? Phone.fromWeb(job, url)
                : way.equals("wap") ? Phone.fromWap(job, url)
                : Phone.fromApp(job, url);
        phone.launch(intent);
        phone.run(120000);
        System.out.println("[phone] USIM applets " + Phone.USIM);
    }
}
