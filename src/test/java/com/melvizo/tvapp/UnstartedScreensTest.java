/*
 * Opens screens by intent directly and checks each one's own behaviour: the logged-out countdown,
 * the message, reminder and goal dialogs, the recordings list, the schedule layout and the overlay
 * service's session watermark. The msg extra packs its fields with a separator, which each screen
 * splits before showing the text.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;

/** Screens that nothing in the tree starts; each is opened by its intent, as the console's `start` does. */
public class UnstartedScreensTest extends JobTestBase {

    @Test
    public void loggedAlertCountsDownThenClearsTheSessionAndReturnsToLogin() {
        HomeActivity home = (HomeActivity) login("demo", "demo1234");
        String session = HomeActivity.sessionId;
        // The msg extra has the form kind|text, and only the text after the bar is shown.
        device.start(intent(LoggedAlert.class).putExtra("msg", "inuse|This account is in use on another device"));
        assertEquals("This account is in use on another device", text("textView61"));
        // mTextField counts down in seconds, so five seconds of passed time lowers it by exactly
        // 5.
        int first = Integer.parseInt(text("mTextField"));
        pass(5000);
        assertEquals(String.valueOf(first - 5), text("mTextField"));

        // By five seconds later the countdown has ended: home is finished, the old session is
        // cleared on the backend, and noautologin is set to yes.
        pass(5000);
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(home.isFinishing());
        assertTrue(requested("user/clearsession/?user_loggedsession=" + session));
        assertEquals("0", backend.user("demo", "sessions"));
        assertEquals("yes", RuntimeEnvironment.getApplication().getSharedPreferences("ihdfiveUserInfo", 0)
                .getString("noautologin", ""));
    }

    @Test
    public void privateMessageShowsItsTextAndOkCloses() {
        device.start(intent(SaulDialogActivity.class).putExtra("type", "privmsg").putExtra("msg", "Hello from support"));
        assertEquals("Hello from support", text("saulText"));
        // A private message has no cancel button, and OK closes the only screen, leaving nothing
        // on top.
        assertFalse(visible("btnCancel"));
        device.tap("btnOK");
        assertNull(device.top());
    }

    @Test
    public void reminderGoToChannelOpensTheLivePlayerOnThatChannel() {
        login("demo", "demo1234");
        // Reminder fields are separated by ||: the channel code comes first and the shown text
        // second; OK opens the player on that channel.
        device.start(intent(SaulDialogActivity.class).putExtra("type", "reminder").putExtra("msg", "sp-1||Match starts now"));
        assertEquals("Match starts now", text("saulText"));
        assertTrue(visible("btnCancel"));
        device.tap("btnOK");
        assertTrue(device.top() instanceof TvExoPlayerActivityNative);
        assertTrue(requested("tv/ch/play_v3/?c=sp-1&"));
    }

    @Test
    public void goalShowsTheThirdFieldAndCancelCloses() {
        login("demo", "demo1234");
        // A goal message has three ||-separated fields, and only the third is shown.
        device.start(intent(SaulDialogActivity.class).putExtra("type", "goal").putExtra("msg", "sp-2||1-0||Goal! 1-0"));
        assertEquals("Goal! 1-0", text("saulText"));
        assertEquals("Go to Channel", text("btnOK"));
        device.tap("btnCancel");
        assertTrue(device.top() instanceof HomeActivity);
    }

    @Test
    public void recordingsListShowsTheFoldersInTheRecordingsFolder() {
        File dir = new File(Environment.getExternalStorageDirectory(), "streambox/recordings");
        // mkdirs must create the folder fresh, so the first list is empty.
        assertTrue(dir.mkdirs());
        device.start(RecActivity.class);
        assertEquals(0, ((ListView) device.view("listView")).getCount());

        assertTrue(new File(dir, "match-2021-02-10").mkdir());
        // The screen is started again because the list is read when the screen starts, so only
        // then does the new subfolder show up.
        device.start(RecActivity.class);
        ListView list = (ListView) device.view("listView");
        assertEquals(1, list.getCount());
        assertEquals("match-2021-02-10", list.getItemAtPosition(0));
    }

    @Test
    public void scheduleShowsItsLayout() {
        device.start(ScheduleActivity.class);
        assertTrue(device.show().contains("\"Schedule\""));
    }

    @Test
    public void overlayServiceShowsTheSessionIdWatermark() {
        login("demo", "demo1234");
        String session = HomeActivity.sessionId;
        // The service is created and sent one start command, which puts the watermark on the
        // window manager.
        OverlayService overlay = Robolectric.buildService(OverlayService.class, intent(OverlayService.class))
                .create().startCommand(0, 1).get();
        WindowManager wm = (WindowManager) overlay.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(overlay.sessionText));
        // The session is split at half its length, rounded down, with a line break between the
        // halves: 7 characters become 3 and 4.
        String half = session.substring(0, session.length() / 2);
        assertEquals(half + System.lineSeparator() + session.substring(half.length()), overlay.sessionText.getText().toString());
    }

    private static Intent intent(Class<?> cls) {
        // The intent targets the application context, so screens can be started without any other
        // activity running.
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }
}
