/*
 * Robolectric tests of the app's screens, built directly rather than through JarvisRun. They cover
 * the main activity's first-run microphone request and its menu, the browser activity's refresh
 * timer and URL loading, and the settings screen's refusal of some changes. Each test builds its
 * activity with Robolectric.buildActivity and then checks shadows: requested permissions, started
 * activities and services, shown dialogs and WebView reloads. Where timing matters, a test
 * advances the main looper's clock.
 */
package com.teltavio.jarvis.home.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.teltavio.jarvis.home.common.preferences.Preferences;
import com.teltavio.jarvis.home.v2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void theFirstRunAsksForTheMicrophoneShowsTheHelpAndWaitsForTheGrant() {
        // No RECORD_AUDIO grant is given here, which is the first-run case.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button start = activity.findViewById(R.id.startStopButton);

        // Until the grant arrives, the app must have asked for the microphone, keep Start
        // disabled, show a dialog and start no service.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(start.isEnabled());
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Delivers a granted result for the microphone. Start must then become enabled without the
        // activity being rebuilt.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(start.isEnabled());
    }

    @Test
    public void theMenuOpensSettingsHelpAndAbout() {
        // The microphone is granted up front, as it is after a first run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());

        // The count is taken relative to the dialogs already shown, so setup dialogs don't matter.
        // Help and about must add one dialog each.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theBrowserRefreshesOncePerIntervalAndLoadsANewUrlInItsPage() {
        // Not launched (restored after a process restart): hourly
        ActivityController<BrowserActivity> restored = Robolectric.buildActivity(BrowserActivity.class).setup();
        // 10 s of looper time with no launch call. The restored page must not reload, since its
        // interval is hourly.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(0, shadowOf((WebView) restored.get().findViewById(R.id.jarvisBrowser)).getReloadInvocations());
        restored.pause().stop().destroy();

        // An interval of 60 matches the 60 s idle below, which must give exactly one reload.
        BrowserActivity.launch(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8181/a", 60);
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
        WebView page = browser.get().findViewById(R.id.jarvisBrowser);
        View swipe = browser.get().findViewById(R.id.jarvisBrowserSwipe);
        // A pause and resume in between must not add a second refresh: after 60 s the count is 1,
        // not 2.
        browser.pause().resume();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // A new launch while the browser is open goes to the same activity. The swipe view stays
        // the same object, and the page loads /b.
        BrowserActivity.launch(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8181/b", 60);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(swipe, browser.get().findViewById(R.id.jarvisBrowserSwipe));
        assertEquals("http://127.0.0.1:8181/b", shadowOf(page).getLastLoadedUrl());

        // Closed, it takes no more refreshes
        browser.pause().stop().destroy();
        // After destroy, a new launch doesn't reach the old page, so it keeps /b as its last URL.
        BrowserActivity.launch(RuntimeEnvironment.getApplication(), "http://127.0.0.1:8181/c", 60);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("http://127.0.0.1:8181/b", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void theSettingsScreenRefusesProOnlyChanges() {
        // The first PreferenceFragment in the content view holds the preferences found by key
        // below.
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);

        Preference reboot = fragment.findPreference("StartOnRebootKey");
        Preference http = fragment.findPreference("EnableHttpServerKey");
        // A listener that returns false rejects the change. Start on reboot is refused, while
        // turning the HTTP server off is accepted.
        assertFalse(reboot.getOnPreferenceChangeListener().onPreferenceChange(reboot, true));
        assertTrue(http.getOnPreferenceChangeListener().onPreferenceChange(http, false));
        // Read after that accepted change.
        assertFalse(fragment.findPreference("HttpServerPortKey").isEnabled());
    }
}
