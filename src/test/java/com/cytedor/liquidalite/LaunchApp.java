/*
 * Starts the app in Robolectric as a launcher would. It builds the activity named by the package's
 * launch intent and waits for that activity to start the next one. Then it builds the next
 * activity and prints its class name and the first URL its web view loaded, as recorded by
 * MainActivityTest.ShadowPage.
 */
package com.cytedor.liquidalite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

// Starts the app in its host, Robolectric, as a launcher does: mvn -q test -Dtest=LaunchApp
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowPage.class)
public class LaunchApp {
    @Test public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity splash = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Thread.sleep(4000); // the splash hands over after 3 s
        // If the first activity started nothing, getNextStartedActivity returns null and start
        // fails.
        Activity up = start(shadowOf(splash).getNextStartedActivity());
        // Shadow.extract returns a ShadowPage because @Config installs it for WebView; get(0)
        // throws if nothing was loaded.
        MainActivityTest.ShadowPage page = Shadow.extract(up.findViewById(R.id.webView));
        System.out.println("Activity up: " + up.getClass().getSimpleName() + ", page: " + page.loaded.get(0));
    }

    static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
