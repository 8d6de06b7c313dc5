/*
 * Runs the app's launcher activity once against a StandInServer on the chosen catalogue, waits for
 * the earthquake fetch, then prints each list row, the empty text if it shows and the latest toast
 * if any.
 */
package com.pellelia.earthquake;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The start: runs the launcher activity under Robolectric against the stand-in server with the
 * catalogue in -Dcatalogue (default stubs/catalogue.csv) and prints what the list screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = Host.serve(new File(System.getProperty("catalogue", "stubs/catalogue.csv")));
        Host.locate(37.77, -122.42);
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class is read from the manifest's launch intent, so whichever activity the
        // app declares as launcher is the one run.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Host.awaitFetch();
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (String row : Host.rows(list)) {
            System.out.println(row);
        }
        TextView empty = activity.findViewById(R.id.empty);
        // The empty view's text is printed only while it is visible.
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println(empty.getText());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println(ShadowToast.getTextOfLatestToast());
        }
        server.stop();
    }
}
