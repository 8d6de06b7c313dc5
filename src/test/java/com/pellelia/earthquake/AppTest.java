/*
 * Robolectric tests of app-wide behaviour: the about screen's version title and buttons, analytics
 * sessions and one-time events, the install referrer round trip, and the ad view following the
 * list screen's lifecycle. Analytics calls are checked through the messages logged under one tag.
 */
package com.pellelia.earthquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects, in order, the messages logged so far under the analytics tag; the tests count
     * matches instead of comparing whole lists.
     */
    private static List<String> analytics() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Registers a made-up handling activity for the intent with the shadow package manager, so
     * queryIntentActivities finds it and Utils.canStartActivity returns true.
     */
    private void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "Other";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void aboutShowsTheVersionAndItsButtonsOpenTheirPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Earthquake 2.1", about.getTitle().toString());

        about.findViewById(R.id.feedback).performClick();
        about.findViewById(R.id.rate).performClick();
        // Before any handler exists, the feedback and rate buttons start nothing, so the screen
        // checks for a handler before starting either one.
        assertNull(shadowOf(about).getNextStartedActivity());

        Intent email = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        handle(email);
        handle(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pellelia.earthquake")));
        about.findViewById(R.id.feedback).performClick();
        Intent feedback = shadowOf(about).getNextStartedActivity();
        assertEquals("message/rfc822", feedback.getType());
        assertEquals("feedback@example.com", feedback.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The test expects the message body to carry the same version as the title, followed by
        // the device model.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("Version: 2.1\nModel: "));
        about.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=com.pellelia.earthquake", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.like).performClick();
        assertEquals("http://www.facebook.com/exampleapp", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.googlePlus).performClick();
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().startsWith("https://plus.google.com/"));
    }

    @Test
    public void sessionsSendInstallerScreenAndReferrerOnce() {
        // The installer is set before any session starts, so the first session is able to log it.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        assertTrue(analytics().contains("init YOUR_FLURRY_RELEASE_API_KEY"));
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        // setup counts as one session start, and pause and stop end it; no referrer is stored yet.
        about.pause().stop();
        assertNull(ReferrerReceiver.getReferrer(app));

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Demail"));
        Host.idle();
        Map<String, String> referrer = ReferrerReceiver.getReferrer(app);
        assertEquals("news", referrer.get("utm_source"));
        assertEquals("email", referrer.get("utm_medium"));
        // restart runs onStart again and stop ends the session, which gives three starts in all
        // (setup and two restarts) and two ends (the two stops).
        about.restart().stop().restart();

        List<String> calls = analytics();
        assertEquals(3, calls.stream().filter(c -> c.equals("onStartSession AboutActivity")).count());
        assertEquals(2, calls.stream().filter(c -> c.equals("onEndSession AboutActivity")).count());
        // The installer, screen and referrer events are each sent once even though three sessions
        // started, and the referrer is sent although it arrived after the first session.
        assertEquals(1, calls.stream().filter(c -> c.equals("logEvent Installer {installer=com.android.vending}")).count());
        assertEquals(1, calls.stream().filter(c -> c.startsWith("logEvent Screen {")).count());
        assertEquals(1, calls.stream().filter(c -> c.startsWith("logEvent Referrer {") && c.contains("utm_source=news")).count());
    }

    @Test
    public void adViewFollowsTheScreen() throws Exception {
        Host.newManager();
        ActivityController<EarthquakesActivity> list = Robolectric.buildActivity(EarthquakesActivity.class).setup();
        AdView ad = (AdView) list.get().findViewById(R.id.adView);
        // The ad view is resumed after setup, paused with the screen and destroyed with it.
        assertEquals(AdView.State.RESUMED, ad.getState());
        list.pause();
        assertEquals(AdView.State.PAUSED, ad.getState());
        list.stop().destroy();
        assertEquals(AdView.State.DESTROYED, ad.getState());
    }
}
