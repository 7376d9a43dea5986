import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.telvero.host.HostDevices;
import com.telvero.host.SquirrelTerminal;
import com.telvero.server.RdManagementServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs one program of the app on Android as Robolectric gives it, with the host's
 * part in place (the stand-in RD management server on 127.0.0.1, the config pointing at it, a
 * stand-in reader on USB (-Dreader=vendor:product in hex, the Mantra 04b4:1005 by default), a
 * stand-in Squirrel terminal bonded over Bluetooth, the placeholder signature and the granted
 * permissions), clicks the view given by -Dclick=<id name> if any (an activity it starts for a
 * result runs and answers), then prints what its screen shows.
 *
 * mvn -q test -Pstart -Dactivity=com.telvero.register.device.activity.MainActivity -Dport=0 -Dreader=05ba:000a
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostDevices.boot();
        RdManagementServer server = HostDevices.startServer(app);
        try {
            String[] reader = System.getProperty("reader", "04b4:1005").split(":");
            HostDevices.plugInUsbReader(app, Integer.parseInt(reader[0], 16), Integer.parseInt(reader[1], 16), "SN" + reader[0] + reader[1]);
            SquirrelTerminal.bond("00:0A:3A:2F:60:7D", "SQRL-0001");
            System.out.println("RD management server: " + server.baseUrl());

            String name = System.getProperty("activity", "com.telvero.register.device.activity.MainActivity");
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            Activity activity = HostDevices.runToFinish(app, type, new Intent(Intent.ACTION_MAIN), 3000);
            String click = System.getProperty("click");
            if (click != null) {
                activity.findViewById(activity.getResources().getIdentifier(click, "id", app.getPackageName())).performClick();
                ShadowLooper.idleMainLooper();
                if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
                    HostDevices.deliverResult(app, activity);
                }
            }
            System.out.println("== " + name + (activity.isFinishing() ? " (finished)" : ""));
            print(activity.getWindow().getDecorView(), "");
            System.out.println("-- toasts: " + ShadowToast.shownToastCount() + (ShadowToast.shownToastCount() > 0 ? ", latest: " + ShadowToast.getTextOfLatestToast() : ""));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    System.out.println("-- dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
                }
            }
        } finally {
            server.stop();
        }
    }

    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
