/*
 * Covers private mode: unlocking it with the PIN from the settings' VIP button, the private movie
 * list and its players, private TV categories, and PIN changes on both layouts. unlock leaves Home
 * on top with HomeActivity.privateMode set to yes and the drawer's private entry shown, and later
 * steps depend on that static state. demo's PIN starts as 1234, which the change tests rely on.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.uplay.v3.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 54 to 56: unlock private mode with the PIN, private movies and channels, change the PIN. */
public class PinAndPrivateTest extends JobTestBase {

    @Test
    public void pinFromTheSettingsVipButtonTurnsPrivateModeOn() {
        // Home after unlock must be the same instance, and the PIN check request carries pin=1234.
        HomeActivity home = (HomeActivity) login("demo", "demo1234");
        unlock("1234");
        assertEquals("yes", HomeActivity.privateMode);
        assertTrue(device.top() == home);
        assertTrue(((NavigationView) device.view("nav_view")).getMenu().findItem(R.id.nav_private).isVisible());
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("/api-m/user/pin/?pin=1234&")));
    }

    @Test
    public void wrongPinShowsTheErrorAndClearsTheField() {
        login("demo", "demo1234");
        drawer(R.id.nav_setting);
        device.tap("btnVip");
        // A wrong PIN keeps PinActivity, shows textView44 and clears the field, and privateMode
        // stays no.
        device.type("editText", "9999");
        device.tap("button2");
        assertTrue(device.top() instanceof PinActivity);
        assertTrue(visible("textView44"));
        assertEquals("", text("editText"));
        assertEquals("no", HomeActivity.privateMode);
    }

    @Test
    public void privateMoviePlaysInTheVipPlayerAndSavesItsPosition() {
        login("demo", "demo1234");
        unlock("1234");
        drawer(R.id.nav_private);
        assertTrue(device.top() instanceof PrivateActivity);
        assertEquals("Private A", label("listCatPV", 0, R.id.txtCatName));
        // The private list is read after a second of looper time. Its first row plays in
        // VodPlayer2 with TYPE vip, and leaving saves the position through the xxx listener
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.settle();
        assertEquals(2, ((AdapterView<?>) device.view("PVList")).getAdapter().getCount());
        device.item("PVList", 0);
        assertTrue(device.top() instanceof VodPlayer2);
        assertEquals("vip", device.top().getIntent().getStringExtra("TYPE"));
        assertEquals("Private Feature A", text("textView4"));
        device.back();
        device.back();
        assertTrue(device.top() instanceof PrivateActivity);
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("/api-m/xxx/listener/?movie_code=x-3001&")));

        // With the external flag on but no player package installed here, play requests type xxx
        // and then opens the market page for the player.
        HomeActivity.extPlayerEnabled = true;
        device.item("PVList", 1);
        assertTrue(backend.requests().stream().anyMatch(r -> r.contains("vod/play/?") && r.contains("&vod_type=xxx&vod_content_id=x-3002&vod_sound=auto")));
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", lastOutside().getDataString());
    }

    @Test
    public void privateMovieInTheExternalPlayerWithTheServerDownStaysOnTheList() {
        login("demo", "demo1234");
        unlock("1234");
        drawer(R.id.nav_private);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.settle();
        HomeActivity.extPlayerEnabled = true;
        // A failing play request with the external player on shows the install toast and keeps
        // PrivateActivity.
        backend.fail("vod/play/");
        device.item("PVList", 0);
        assertEquals("Please install MX Player", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof PrivateActivity);
    }

    @Test
    public void privateChannelsShowInTvHomeAndThePlayer() {
        login("demo", "demo1234");
        unlock("1234");
        drawer(R.id.nav_tv);
        // With private mode on, TV home shows the private category row. Its first channel opens
        // the native player, and the category request asks for vip=yes.
        assertTrue(visible("textCatXX"));
        assertEquals("Private One", label("ListCatXX", 0, R.id.txt_title));
        device.item("ListCatXX", 0);
        assertTrue(device.top() instanceof TvExoPlayerActivityNative);
        assertTrue(backend.requests().contains("/api-m/cats/get/tv/?lang=en&vip=yes"));
        assertTrue(backend.requests().stream().anyMatch(r -> r.startsWith("/api-m/tv/ch/play_v3/?c=xxx-1&")));
    }

    @Test
    public void phoneChangesThePinAndTheNewPinUnlocks() {
        login("demo", "demo1234");
        drawer(R.id.nav_account);
        device.tap("btnEditPin");
        assertTrue(device.top() instanceof AccountPinActivity);
        // New PINs that differ (5678 and 5679) give pass_not_match. Matching ones save 5678 and
        // return to the account screen, and the new PIN then unlocks.
        device.type("txtPass1", "1234");
        device.type("txtPass2", "5678");
        device.type("txtPass3", "5679");
        device.tap("button2");
        assertEquals("pass_not_match", text("txtErr"));
        device.type("txtPass3", "5678");
        device.tap("button2");
        assertEquals("PIN Changed", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof OtherSetting_Phone);
        assertEquals("5678", backend.user("demo", "pin"));
        // Back to Home, where unlock must start.
        device.back();
        unlock("5678");
        assertEquals("yes", HomeActivity.privateMode);
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletPinPanelChecksTheFieldsAndTheOldPin() {
        login("demo", "demo1234");
        device.tap("accountIcon");
        device.tap("btnEditPin");
        // The checks run in order: empty old PIN, then a confirm mismatch, both as EditText
        // errors. A wrong old PIN shows in txterrpin and leaves 1234 stored, and the right one
        // stores 5678.
        device.tap("btnSubmitPin");
        assertEquals("PIN is empty", ((EditText) device.view("oldPin")).getError().toString());
        device.type("oldPin", "1111");
        device.type("newPin", "5678");
        device.type("conPin", "5679");
        device.tap("btnSubmitPin");
        assertEquals("PIN is not match ", ((EditText) device.view("conPin")).getError().toString());
        device.type("conPin", "5678");
        device.tap("btnSubmitPin");
        assertEquals("Old PIN is wrong", text("txterrpin"));
        assertEquals("1234", backend.user("demo", "pin"));
        device.type("oldPin", "1234");
        device.tap("btnSubmitPin");
        assertEquals("PIN Changed", text("txterrpin"));
        assertEquals("5678", backend.user("demo", "pin"));
    }

    /** From Home: the settings' VIP button, the PIN typed with the remote's digit keys, OK, and back to Home. */
    private void unlock(String pin) {
        drawer(R.id.nav_setting);
        device.tap("btnVip");
        assertTrue(device.top() instanceof PinActivity);
        // Each digit is sent as its own key name, as a remote's number keys would send it.
        for (char c : pin.toCharArray()) {
            device.key(String.valueOf(c));
        }
        // All the digits must have reached the field before OK is tapped.
        assertEquals(pin, text("editText"));
        device.tap("button2");
        // A correct PIN returns to SettingsActivity with the button reading VIP ON, and back then
        // reaches Home.
        assertTrue(device.top() instanceof SettingsActivity);
        assertEquals("VIP ON", text("btnVip"));
        device.back();
    }


    /** The label a list's row on screen shows. */
    private String label(String listId, int row, int labelId) {
        // getChildAt counts only the rows currently laid out, so the row must be on screen.
        View rowView = ((ViewGroup) device.view(listId)).getChildAt(row);
        return ((TextView) rowView.findViewById(labelId)).getText().toString();
    }
}
