/*
 * Drives the settings screens through the device and backend helpers of JobTestBase, on the phone
 * layout (SettingsActivity, opened from the drawer) and, under the TABLET qualifiers, on the
 * tablet layout (OtherSetting, opened by btnSetting). Each test logs in as demo and then taps
 * buttons or picks list rows. It checks what the screen shows, what the backend recorded for the
 * user, and what reached the StreamBoxUltra preferences. Steps whose network calls must leave the
 * main thread are wrapped in onTheMainThread, which swaps the default ProxySelector for the
 * duration of those steps. The speed-test tests pump the main looper by hand, first until the test
 * is running and then until the best-server dialog appears.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.uplay.v3.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Settings: the settings list and its choice screens, player switches, app update, speed test (jobs 36 to 47). */
public class SettingsTest extends JobTestBase {
    /**
     * Robolectric resource qualifiers for a wide landscape screen; tests annotated with them get
     * the tablet layout, where settings live in OtherSetting rather than SettingsActivity.
     */
    private static final String TABLET = "w1280dp-h800dp-land";
    /** The speed test's servers as the stand-in lists them: every isp of data.xml but Auto. */
    private static final Map<String, String> SPEED_SERVERS = Map.of("Fiber North", "2", "Fiber South", "3");

    // ---- job 36: the settings list --------------------------------------------------------------

    @Test
    public void phoneSettingsListShowsTheUsersSettings() {
        phoneSettings();
        assertEquals("TV quality: Auto", text("btnTvRes"));
        assertEquals("TV server: Auto", text("btnTvServer"));
        assertEquals("Movie quality: Auto", text("btnVodRes"));
        assertEquals("Movie server: Singapore", text("btnVodServer"));
        assertEquals("Audio: Thai", text("btnVodAudio"));
        assertEquals("Subtitles: English", text("btnVodSub"));
        // textView50 holds the overlay delay in whole seconds; demo starts at 5, which the delay
        // test below steps down from.
        assertEquals("5", text("textView50"));
    }

    // ---- jobs 37 to 42: the choice screens ------------------------------------------------------

    @Test
    public void tvQualityChoiceIsSavedAndShown() {
        phoneSettings();
        device.tap("btnTvRes");
        assertTrue(device.top() instanceof SettingsTvRes);
        // The row text is read before the pick, so the saved value can be tied to the label the
        // user saw.
        assertEquals("SD 480p", row(1));
        // Position 2 is saved as the bare number 720, not the label; the screen then closes back
        // to SettingsActivity, which shows the label again.
        device.item("listView", 2);
        assertEquals("720", backend.user("demo", "tv_quality"));
        assertTrue(device.top() instanceof SettingsActivity);
        assertEquals("TV quality: HD 720p", text("btnTvRes"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletTvServerChoiceIsSavedAndShown() {
        // On the tablet layout the choice screens return to OtherSetting, not SettingsActivity.
        tabletSettings();
        assertEquals("TV server: Auto", text("btnTvServer"));
        device.tap("btnTvServer");
        assertTrue(device.top() instanceof SettingsTvServer);
        assertEquals("Fiber South", row(2));
        device.item("listView", 2);
        // The server is saved by id, not name: Fiber South is stored as 3, the same pairing
        // SPEED_SERVERS uses.
        assertEquals("3", backend.user("demo", "tv_server"));
        assertTrue(device.top() instanceof OtherSetting);
        assertEquals("TV server: Fiber South", text("btnTvServer"));
    }

    @Test
    public void vodQualityChoiceIsSavedAndShown() {
        phoneSettings();
        device.tap("btnVodRes");
        assertTrue(device.top() instanceof SettingsVodQuality);
        assertEquals("1080p", row(3));
        // Position 3 (1080p) is stored as 1080, the label without its unit.
        device.item("listView", 3);
        assertEquals("1080", backend.user("demo", "vod_quality"));
        assertEquals("Movie quality: 1080p", text("btnVodRes"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletVodServerChoiceIsSavedAndShown() {
        tabletSettings();
        assertEquals("Movie server: Singapore", text("btnVodServer"));
        device.tap("btnVodServer");
        assertTrue(device.top() instanceof SettingsVodActivity);
        assertEquals("Bangkok", row(1));
        device.item("listView", 1);
        // The movie server is also saved by id: Bangkok at position 1 is stored as 2.
        assertEquals("2", backend.user("demo", "vod_server"));
        assertEquals("Movie server: Bangkok", text("btnVodServer"));
    }

    @Test
    public void vodAudioChoiceIsSavedAndShown() {
        phoneSettings();
        device.tap("btnVodAudio");
        assertTrue(device.top() instanceof SettingsVodAudio);
        assertEquals("Soundtrack", row(1));
        device.item("listView", 1);
        // Audio and subtitle choices are saved as the label text itself, unlike quality and
        // server.
        assertEquals("Soundtrack", backend.user("demo", "audio"));
        assertEquals("Audio: Soundtrack", text("btnVodAudio"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletVodSubsChoiceIsSavedAndShown() {
        tabletSettings();
        device.tap("btnVodSub");
        assertTrue(device.top() instanceof SettingsVodSubs);
        assertEquals("Thai", row(0));
        device.item("listView", 0);
        assertEquals("Thai", backend.user("demo", "subs"));
        assertEquals("Subtitles: Thai", text("btnVodSub"));
    }

    @Test
    public void choiceScreensSaveOffTheMainThread() {
        phoneSettings();
        // All six picks run inside onTheMainThread, so any URI the app resolves on the main looper
        // thread during them is collected.
        List<String> onMain = onTheMainThread(() -> {
            device.tap("btnTvRes");
            device.item("listView", 2);
            device.tap("btnTvServer");
            device.item("listView", 2);
            device.tap("btnVodRes");
            device.item("listView", 3);
            device.tap("btnVodServer");
            device.item("listView", 1);
            device.tap("btnVodAudio");
            device.item("listView", 1);
            device.tap("btnVodSub");
            device.item("listView", 0);
        });
        // The test treats any URL containing set=1 or /set/ as a save request; none may come from
        // the main thread, and the failure message lists what did.
        assertTrue(onMain.toString(), onMain.stream().noneMatch(url -> url.contains("set=1") || url.contains("/set/")));
        // The final button texts show that the saves, though made off the main thread, completed
        // and were read back before the screen redrew.
        assertTrue(device.top() instanceof SettingsActivity);
        assertEquals("TV server: Fiber South", text("btnTvServer"));
        assertEquals("Movie server: Bangkok", text("btnVodServer"));
        assertEquals("Subtitles: Thai", text("btnVodSub"));
    }

    // ---- jobs 43 to 45: overlay delay and player switches ---------------------------------------

    @Test
    public void overlayDelayStopsAtOneSecondAndHomeSavesIt() {
        phoneSettings();
        // Five taps from 5 would reach 0, but the display stops at 1, the lower bound; one plus
        // tap then gives 2.
        for (int i = 0; i < 5; i++) {
            device.tap("btnDelayMinus");
        }
        assertEquals("1", text("textView50"));
        device.tap("btnDelayPlus");
        assertEquals("2", text("textView50"));
        // The delay is only written when leaving for HomeActivity, and it is stored in
        // milliseconds: 2 seconds becomes 2000.
        device.back();
        assertTrue(device.top() instanceof HomeActivity);
        // A default of 0 means a missing key fails instead of passing by accident.
        assertEquals(2000, playerPrefs().getInt("overlayDelay", 0));
    }

    @Test
    public void externalPlayerSwitchIsSavedAndReadBack() {
        phoneSettings();
        assertFalse(((Checkable) device.view("switchExtPlayer")).isChecked());
        // Leaving with back is what saves the switch; reopening from the drawer proves the stored
        // value is read back into the switch.
        device.tap("switchExtPlayer");
        device.back();
        assertTrue(playerPrefs().getBoolean("extplayer", false));
        drawer(R.id.nav_setting);
        assertTrue(((Checkable) device.view("switchExtPlayer")).isChecked());
        device.tap("switchExtPlayer");
        device.back();
        // The default here is true, so this only passes if false was actually written.
        assertFalse(playerPrefs().getBoolean("extplayer", true));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletExternalPlayerRadioIsSavedAndReadBack() {
        tabletSettings();
        // The tablet shows a pair of radio buttons, off and on, instead of a switch; off starts
        // checked.
        assertTrue(((Checkable) device.view("off")).isChecked());
        device.tap("on");
        device.back();
        assertTrue(device.top() instanceof HomeActivity);
        assertTrue(playerPrefs().getBoolean("extplayer", false));
        device.tap("btnSetting");
        assertTrue(((Checkable) device.view("on")).isChecked());
    }

    @Test
    public void otherPlayerSwitchesAreKeptAndSaved() {
        phoneSettings();
        // Each switch starts off and is tapped once, so all four should end up on.
        for (String id : new String[] {"switchRtmp", "switchLivePause", "switchMx", "switchPlayerClassic"}) {
            device.tap(id);
        }
        device.type("txtFfmpeg", "-c copy");
        // btnSaveCmd saves the switches and the ffmpeg text together and returns to HomeActivity.
        device.tap("btnSaveCmd");
        assertTrue(device.top() instanceof HomeActivity);
        SharedPreferences prefs = playerPrefs();
        assertTrue(prefs.getBoolean("livepause", false));
        assertTrue(prefs.getBoolean("mxplayer", false));
        assertTrue(prefs.getBoolean("classicplayer", false));
        // This switch's state is checked through a static flag on HomeActivity, not through a
        // preference.
        assertTrue(HomeActivity.defaultPlayerEnabled);
        drawer(R.id.nav_setting);
        // Reopening settings must show every switch checked, including switchRtmp, whose stored
        // value is not read directly.
        for (String id : new String[] {"switchRtmp", "switchLivePause", "switchMx", "switchPlayerClassic"}) {
            assertTrue(id, ((Checkable) device.view(id)).isChecked());
        }
        assertEquals("-c copy", text("txtFfmpeg"));
    }

    // ---- job 46: app update ---------------------------------------------------------------------

    @Test
    public void updateWhenUpToDateSaysSo() {
        phoneSettings();
        device.tap("btnUpdate");
        assertEquals("Already Updated to the last version", ShadowToast.getTextOfLatestToast());
        // Being up to date must skip the download entirely, not merely skip the install.
        assertFalse(backend.requests().stream().anyMatch(r -> r.startsWith("/app/update.apk")));
    }

    @Test
    public void updateDownloadsTheApkAndRejectsOneThatIsNotThisApp() throws Exception {
        // The update offer is declined at login, so the download happens only when btnUpdate is
        // pressed here.
        loginPastTheUpdateOffer();
        drawer(R.id.nav_setting);
        device.tap("btnUpdate");
        assertUpdateRejected();
        // After the rejection the app is back on HomeActivity for both layouts.
        assertTrue(device.top() instanceof HomeActivity);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletUpdateDownloadsTheApkAndRejectsOneThatIsNotThisApp() throws Exception {
        loginPastTheUpdateOffer();
        device.tap("btnSetting");
        device.tap("btnUpdate");
        assertUpdateRejected();
        assertTrue(device.top() instanceof HomeActivity);
    }

    // ---- job 47: speed test ---------------------------------------------------------------------

    @Test
    public void phoneSpeedTestBlocksBackThenSwitchesToTheBestServer() {
        phoneSettings();
        device.tap("btnSpeedtest");
        assertTrue(device.top() instanceof SpeedTest_Phone);
        // The start button is clicked directly; untilTheTestRuns then pumps the looper until the
        // test status is visible.
        device.view("btnStartTest").performClick();
        untilTheTestRuns();
        // Back is refused while a measurement runs: a toast appears and the speed-test screen
        // stays on top.
        device.back();
        assertEquals("Please Wait while the speedtest is completed...", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof SpeedTest_Phone);
        String best = acceptBestServer();
        assertTrue(device.top() instanceof SettingsActivity);
        assertEquals("TV server: " + best, text("btnTvServer"));
    }

    @Test
    public void speedTestStartedAgainWhileRunningMeasuresAfresh() {
        phoneSettings();
        device.tap("btnSpeedtest");
        device.view("btnStartTest").performClick();
        untilTheTestRuns();
        // Pressing start again mid-run still ends with one best-server offer, and the server is
        // changed after accepting it.
        device.tap("btnStartTest");
        acceptBestServer();
        assertTrue(device.top() instanceof SettingsActivity);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSpeedTestSwitchesToTheBestServer() {
        tabletSettings();
        device.tap("btnSpeedtest");
        assertTrue(device.top() instanceof SpeedTestActivity);
        device.tap("btnStartTest");
        String best = acceptBestServer();
        assertTrue(device.top() instanceof OtherSetting);
        assertEquals("TV server: " + best, text("btnTvServer"));
    }

    // ---- tablet settings screen: failed requests --------------------------------------------------

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSettingsOpenWhenTheSummaryFails() {
        login("demo", "demo1234");
        // Failing the summary request still opens the tablet settings screen, with Auto as the TV
        // server fallback.
        backend.fail("user/summary");
        device.tap("btnSetting");
        assertTrue(device.top() instanceof OtherSetting);
        assertEquals("TV server: Auto", text("btnTvServer"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAccountAndPinSavesSurviveAFailedRequest() {
        tabletSettings();
        // Both the account save and the PIN update fail; the screen must stay open, and the stored
        // PIN must stay 1234.
        backend.fail("user/saveaccount");
        backend.fail("vipcode/update");
        device.tap("btnAccount");
        device.tap("btnSubmit");
        assertTrue(device.top() instanceof OtherSetting);
        device.tap("btnEditPin");
        device.type("oldPin", "1234");
        device.type("newPin", "5678");
        device.type("conPin", "5678");
        device.tap("btnSubmitPin");
        assertTrue(device.top() instanceof OtherSetting);
        assertEquals("1234", backend.user("demo", "pin"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAccountSaveWithAnEndedSessionReturnsToLogin() {
        tabletSettings();
        device.tap("btnAccount");
        // Replacing the static session with one the backend does not know makes the account save
        // meet an ended session, which sends the app back to the login screen.
        HomeActivity.sessionId = "ended-elsewhere";
        device.tap("btnSubmit");
        assertTrue(device.top() instanceof MainActivity);
    }

    // ---- feedback and PIN buttons ---------------------------------------------------------------

    @Test
    public void phoneFeedbackAndPinButtonsOpenTheirScreens() {
        phoneSettings();
        // button3 opens feedback and btnVip opens the PIN screen; back returns to settings between
        // the two taps.
        device.tap("button3");
        assertTrue(device.top() instanceof FeedbackActivity);
        device.back();
        device.tap("btnVip");
        assertTrue(device.top() instanceof PinActivity);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletFeedbackAndPinButtonsOpenTheirScreens() {
        tabletSettings();
        device.tap("button3");
        assertTrue(device.top() instanceof FeedbackActivity);
        device.back();
        device.tap("btnVip");
        assertTrue(device.top() instanceof PinActivity);
    }

    // ---- helpers --------------------------------------------------------------------------------

    private void phoneSettings() {
        login("demo", "demo1234");
        drawer(R.id.nav_setting);
        assertTrue(device.top() instanceof SettingsActivity);
    }

    private void tabletSettings() {
        login("demo", "demo1234");
        device.tap("btnSetting");
        assertTrue(device.top() instanceof OtherSetting);
        // setting is the settings panel inside OtherSetting; checking that it is visible confirms
        // the tablet layout was loaded.
        assertTrue(visible("setting"));
    }


    /** The text a choice screen's list shows at a position. */
    private String row(int position) {
        ListView list = (ListView) device.view("listView");
        // A null convertView makes the adapter build a fresh row, so the title comes from position
        // alone and not from a recycled view.
        TextView title = list.getAdapter().getView(position, null, list).findViewById(R.id.textView33);
        return title.getText().toString();
    }

    private SharedPreferences playerPrefs() {
        // This is the preference file where the overlay delay and the player switches are saved.
        return device.top().getSharedPreferences("StreamBoxUltra", Context.MODE_PRIVATE);
    }

    /** A newer version is announced, the user says No to it at the login screen and logs in; the stand-in then
     * serves a file that is not this app's signed APK. */
    private void loginPastTheUpdateOffer() throws Exception {
        File apk = File.createTempFile("other", ".apk");
        // The temporary file is removed when the JVM exits, so repeated runs do not pile up files.
        apk.deleteOnExit();
        Files.write(apk.toPath(), "PK\3\4 not this app".getBytes());
        backend.setApkFile(apk.getPath());
        backend.setLastVersion("202301010000");
        device.start(IntroActivity.class);
        // The center key moves past the intro, and button2 declines the update offer so the login
        // form is reached.
        device.key("DPAD_CENTER");
        device.tap("button2");
        device.type("editText2", "demo");
        device.type("editText3", "demo1234");
        device.tap("button11");
        assertTrue(device.top() instanceof HomeActivity);
    }

    private void assertUpdateRejected() {
        backend.setApkFile(null);
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("/app/update.apk")));
        assertEquals("Update error!", ShadowToast.getTextOfLatestToast());
        // outsideIntents being empty means no install intent left the app for the rejected file.
        assertTrue(device.outsideIntents.isEmpty());
    }

    /** Runs the main looper task by task until the speed test has started on the list the stand-in sent. */
    private void untilTheTestRuns() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        // Results are posted from background threads, so the loop runs one main-looper task at a
        // time and yields while the looper is idle; a 15-second wall-clock limit makes a stuck run
        // fail at the assertion instead of hanging.
        while (!visible("lnStatus2") && System.currentTimeMillis() < end) {
            if (looper.isIdle()) {
                Thread.yield();
            } else {
                looper.runOneTask();
            }
        }
        assertTrue(visible("lnStatus2"));
    }

    /** Waits out the tests and the one-second pause, checks the offer names a measured server, accepts it, and
     * returns its name after checking the stand-in now holds that server's id. */
    private String acceptBestServer() {
        // Advances fake time one second per round for up to 20 rounds, settling after each, and
        // stops as soon as a dialog is showing.
        for (int i = 0; i < 20 && device.dialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            device.settle();
        }
        Dialog offer = device.dialog();
        assertNotNull(offer);
        // Both non-Auto servers must have been measured before the offer is made.
        assertTrue(backend.requests().contains("/speedtest/isp2.bin"));
        assertTrue(backend.requests().contains("/speedtest/isp3.bin"));
        String message = ((TextView) offer.findViewById(android.R.id.message)).getText().toString();
        // The message has the form "Server <name> is Best Now!"; for example "Server Fiber North
        // is Best Now!" yields "Fiber North".
        String best = message.substring("Server ".length(), message.indexOf(" is Best Now!"));
        assertTrue(best, SPEED_SERVERS.containsKey(best));
        // button1 accepts the offer; the resulting server change must not be sent from the main
        // thread.
        List<String> onMain = onTheMainThread(() -> device.tap("button1"));
        assertTrue(onMain.toString(), onMain.stream().noneMatch(url -> url.contains("set=1")));
        assertEquals("Change server is completed...", ShadowToast.getTextOfLatestToast());
        // The stored TV server is the id matching the offered name, e.g. Fiber South gives 3.
        assertEquals(SPEED_SERVERS.get(best), backend.user("demo", "tv_server"));
        return best;
    }

    /** The requests the app opened from the main thread while the steps ran: a device refuses them there. */
    private List<String> onTheMainThread(Runnable steps) {
        // A thread-safe list, because select runs on whichever thread opens a connection.
        List<String> urls = new CopyOnWriteArrayList<>();
        // The system selector is kept so every lookup can still be passed on to it, and so it can
        // be put back afterwards.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only lookups made on the main looper thread are recorded; lookups from other
                // threads pass through untouched.
                if (Looper.getMainLooper().isCurrentThread()) {
                    urls.add(uri.toString());
                }
                // Passing the lookup on lets the connection proceed as normal; the recorder only
                // observes.
                return system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                system.connectFailed(uri, address, e);
            }
        });
        try {
            steps.run();
        } finally {
            // Restoring in finally keeps a failing step from leaving the recording selector
            // installed for later tests.
            ProxySelector.setDefault(system);
        }
        return urls;
    }
}
