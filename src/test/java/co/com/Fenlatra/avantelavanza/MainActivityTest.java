/*
 * Starts MainActivity under Robolectric and checks that its Cordova web view loaded the bundled
 * start page, that the telephony listener is a ListenerSenial, and that the RedFenlatra plugin is
 * registered.
 */
package co.com.Fenlatra.avantelavanza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import co.com.Fenlatra.redavantel.ListenerSenial;
import co.com.Fenlatra.redavantel.RedFenlatra;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageAndTheRedFenlatraPlugin() {
        // setup() takes the activity through create, start and resume, so all start-up work has
        // run before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        SystemWebView webView = activity.findViewById(100);
        // The shadow records the last URL the web view was asked to load.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // Loaded at start (onload), the plugin already listens to the signal.
        assertTrue(shadowOf(activity.getSystemService(TelephonyManager.class)).getListener() instanceof ListenerSenial);
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("RedFenlatra") instanceof RedFenlatra);
    }
}
