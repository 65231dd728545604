package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.uplay.v3.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Home rows, hero, section navigation (phone drawer, tablet header) and the account hub: jobs 13, 14, 15, 16, 10. */
public class HomeJobsTest extends JobTestBase {
    private static final String TABLET = "w1280dp-h800dp-land";

    // ---- job 13: home rows -------------------------------------------------------------------

    @Test
    @Config(qualifiers = TABLET)
    public void homeRowsShowTheStandInsItemsWithTheirImages() {
        login("demo", "demo1234");
        assertEquals("tablet", HomeActivity.deviceType);
        assertEquals("[The Long Road, Bangkok Nights, Laugh Track]", titles("gridItems"));
        assertEquals("The Long Road", text("heroTitle"));
        assertEquals("[The Long Road, Ocean Tales]", titles("ListCatR"));
        assertEquals("[Channel 3 HD, Channel 7 HD, Sport One, News 24]", titles("ListCatTv"));
        assertEquals("[Bangkok Nights, Laugh Track, Star Harbour]", titles("ListCatUpd"));
        assertEquals("[The Long Road, Silent River, Star Harbour]", titles("ListCatPopV"));
        assertEquals("[Ocean Tales, Quiz Masters]", titles("ListCatPopS"));
        assertEquals("[Ocean Tales, Code Kids]", titles("ListCatNS"));
        assertEquals("[Variety Night]", titles("ListCatSR"));
        assertEquals("[Quiz Masters]", titles("ListCatTGS"));
        assertEquals("[Late Talk]", titles("ListCatOGS"));
        assertEquals("Package: Live TV + Movies & Series + Private Points: 500", text("textView3"));
        List<String> requests = backend.requests();
        for (String image : new String[] {"vod/backgrounds/m-1001", "vod/thumbs/m-1002-th", "tv/channels_icons/sp-1",
                "series/thumbs/s-2005/thumb"}) {
            assertTrue(image, requests.contains("/images/" + image + ".png"));
        }
        assertNotNull(((ImageView) device.view("page_background")).getDrawable());
    }

    // ---- job 14: hero preview, favourite, play, trailer, other rows ----------------------------

    @Test
    public void heroPreviewsTheFirstClickOpensDetailsOnTheSecondAndPlaysIt() {
        login("demo", "demo1234");
        device.item("gridItems", 1);
        assertTrue(device.top() instanceof HomeActivity);
        assertEquals("Bangkok Nights", text("heroTitle"));
        assertTrue(awaitRequest("/images/vod/posters/m-1002-th.png"::equals));
        assertEquals("Add to favourites", text("heroFav"));
        device.tap("heroFav");
        assertEquals("[m-1002-th]", backend.favourites("demo", "vod").toString());
        assertEquals("Remove from favourites", text("heroFav"));
        device.item("gridItems", 0);
        assertEquals("Add to favourites", text("heroFav"));
        device.item("gridItems", 1);
        assertEquals("Remove from favourites", text("heroFav"));
        device.tap("heroFav");
        assertTrue(backend.favourites("demo", "vod").isEmpty());
        device.item("gridItems", 1);
        assertTrue(device.top() instanceof MovieDetails);
        assertEquals("m-1002-th", device.top().getIntent().getStringExtra("movie_code"));
        device.back();
        device.tap("heroPlay");
        assertTrue(device.top() instanceof VodPlayer2);
        assertEquals("m-1002-th", device.top().getIntent().getStringExtra("CODE"));
    }

    @Test
    public void trailerAndOtherRowsOpenTheirScreens() {
        login("demo", "demo1234");
        device.item("gridItems", 1);
        assertFalse(visible("heroTrailer"));
        device.item("gridItems", 2);
        assertTrue(visible("heroTrailer"));
        device.tap("heroTrailer");
        assertTrue(device.top() instanceof TrailerActivity);
        assertEquals("yt1003", device.top().getIntent().getStringExtra("movie_youtubeid"));
        device.back();
        device.item("ListCatPopV", 1);
        assertTrue(device.top() instanceof MovieDetails);
        assertEquals("m-1004-rong", device.top().getIntent().getStringExtra("movie_code"));
        device.back();
        device.item("ListCatR", 1);
        assertTrue(device.top() instanceof SerieDetails);
        assertEquals("s-2001", device.top().getIntent().getStringExtra("serie_code"));
        device.back();
        device.item("ListCatTv", 2);
        assertTrue(device.top() instanceof TvExoPlayerActivityNative);
        assertEquals("sp-1", device.top().getIntent().getStringExtra("LASTCHANNEL"));
    }

    @Test
    public void heroShowsAndPlaysAnItemWhoseImageFailsToLoad() {
        login("demo", "demo1234");
        backend.fail("vod/posters/m-1002-th");
        device.item("gridItems", 1);
        assertEquals("Bangkok Nights", text("heroTitle"));
        device.tap("heroPlay");
        assertTrue(device.top() instanceof VodPlayer2);
        assertEquals("m-1002-th", device.top().getIntent().getStringExtra("CODE"));
    }

    @Test
    public void recentSerieOpensWithItsCountry() {
        login("demo", "demo1234");
        device.item("ListCatR", 1);
        assertTrue(device.top() instanceof SerieDetails);
        assertEquals("2021 | Thailand | PG", text("txtMovDet"));
    }

    @Test
    public void homeStartsAndOpensNoAccountWhenItsRequestsFail() {
        backend.fail("vod/get/cat");
        login("demo", "demo1234");
        assertTrue(device.top() instanceof HomeActivity);
        assertEquals(4, count("ListCatTv"));
        backend.fail("user/summary");
        drawer(R.id.nav_account);
        assertTrue(device.top() instanceof HomeActivity);
    }

    @Test
    public void channelFavouriteHidesTheLoaderAndAFailedReplyReadsAsRemoved() {
        login("demo", "demo1234");
        device.longItem("ListCatTv", 3);
        assertFalse(visible("loader"));
        backend.fail("tv/fav");
        device.longItem("ListCatTv", 3);
        assertEquals("Channel Removed to Favorites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void externalPlayerStartsFromTheBeginningWhenThePlayReplyFails() {
        login("demo", "demo1234");
        HomeActivity.extPlayerEnabled = true;
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        backend.fail("vod/playmx");
        device.tap("heroPlay");
        assertTrue(device.top() instanceof HomeActivity);
        assertEquals(0, lastOutside().getIntExtra("position", -1));
    }

    // ---- job 15: sections ----------------------------------------------------------------------

    @Test
    public void phoneDrawerOpensEachSectionAndPrivateOnceUnlocked() {
        login("demo", "demo1234");
        NavigationView drawer = (NavigationView) device.view("nav_view");
        TextView header = drawer.getHeaderView(0).findViewById(R.id.accountText_phone_package);
        assertEquals("Package: Live TV + Movies & Series + Private Points: 500", header.getText().toString());
        assertFalse(drawer.getMenu().findItem(R.id.nav_private).isVisible());
        Object[][] sections = {{R.id.nav_tv, Tv_Home.class}, {R.id.nav_movie, MovieActivity.class},
                {R.id.nav_series, SeriesActivity.class}, {R.id.nav_rerun, RerunActivity.class},
                {R.id.nav_sport, SportActivity.class}, {R.id.nav_search, SearchActivity.class},
                {R.id.nav_setting, SettingsActivity.class}, {R.id.nav_account, OtherSetting_Phone.class}};
        for (Object[] section : sections) {
            drawer((Integer) section[0]);
            assertEquals(section[1], device.top().getClass());
            device.back();
            assertTrue(device.top() instanceof HomeActivity);
        }
        drawer(R.id.nav_setting);
        device.tap("btnVip");
        device.type("editText", "1234");
        device.tap("button2");
        device.back();
        drawer = (NavigationView) device.view("nav_view");
        assertTrue(drawer.getMenu().findItem(R.id.nav_private).isVisible());
        drawer(R.id.nav_private);
        assertTrue(device.top() instanceof PrivateActivity);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletHeaderOpensEachSection() {
        login("demo", "demo1234");
        assertFalse(visible("btnMenuXxx"));
        Object[][] sections = {{"btnMenuTv", Tv_Home.class}, {"btnMenuVod", MovieActivity.class},
                {"btnMenuSeries", SeriesActivity.class}, {"btnMenuRerun", RerunActivity.class},
                {"btnMenuSport", SportActivity.class}, {"btnMenuSearch", SearchActivity.class}};
        for (Object[] section : sections) {
            device.tap((String) section[0]);
            assertEquals(section[0].toString(), section[1], device.top().getClass());
        }
        device.tap("mainLogo");
        assertTrue(device.top() instanceof HomeActivity);
        device.tap("btnSetting");
        assertTrue(device.top() instanceof OtherSetting);
        assertTrue(visible("setting"));
        assertFalse(visible("account"));
        device.back();
        device.tap("accountIcon");
        assertTrue(device.top() instanceof OtherSetting);
        assertTrue(visible("account"));
        device.back();
        device.tap("btnAccount");
        assertTrue(device.top() instanceof OtherSetting);
        assertTrue(visible("account"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void privateButtonShowsOnceThePinUnlocksAndHidesWhenVipGoesOff() {
        login("demo", "demo1234");
        assertFalse(visible("btnMenuXxx"));
        device.tap("btnSetting");
        device.tap("btnVip");
        assertTrue(device.top() instanceof PinActivity);
        device.type("editText", "1234");
        device.tap("button2");
        assertTrue(device.top() instanceof OtherSetting);
        device.back();
        assertTrue(device.top() instanceof HomeActivity);
        assertTrue(visible("btnMenuXxx"));
        device.tap("btnMenuXxx");
        assertTrue(device.top() instanceof PrivateActivity);
        device.tap("mainLogo");
        device.tap("btnSetting");
        device.tap("btnVip");
        assertEquals("no", HomeActivity.privateMode);
        device.back();
        assertTrue(device.top() instanceof HomeActivity);
        assertFalse(visible("btnMenuXxx"));
    }

    // ---- job 16: account hub -------------------------------------------------------------------

    @Test
    @Config(qualifiers = TABLET)
    public void accountHubLogsOutWhenTheSessionIsGone() {
        login("demo", "demo1234");
        backend.reset();
        device.tap("accountIcon");
        assertEquals("Session Fail ,Please Login Again", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MainActivity);
    }

    // ---- job 10: profile edit ------------------------------------------------------------------

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAccountPanelSavesTheProfileAndTheNewPasswordLogsIn() {
        login("demo", "demo1234");
        device.tap("accountIcon");
        assertTrue(device.top() instanceof OtherSetting);
        assertEquals("demo", text("editTextName"));
        assertEquals("0811111111", text("editTextPhone"));
        saveProfile("0899999999", "new@melvizo.test", "demo1234", "fresh5678", "fresh5678");
        assertTrue(text("txterr").startsWith("success"));
        assertEquals("0899999999", backend.user("demo", "phone"));
        assertEquals("new@melvizo.test", backend.user("demo", "email"));
        assertTrue(login("demo", "fresh5678") instanceof HomeActivity);
    }

    @Test
    public void phoneAccountScreenSavesTheProfile() {
        login("demo", "demo1234");
        drawer(R.id.nav_account);
        assertTrue(device.top() instanceof OtherSetting_Phone);
        device.tap("btnAccount");
        assertTrue(device.top() instanceof AccountActivity);
        assertEquals("demo@melvizo.test", text("editTextEmail"));
        saveProfile("0812345678", "demo@melvizo.test", "demo1234", "other999", "other999");
        assertTrue(text("txterr").startsWith("success"));
        assertEquals("0812345678", backend.user("demo", "phone"));
        assertEquals("other999", backend.user("demo", "password"));
    }

    @Test
    public void phoneAccountScreenStaysOpenWhenItsRequestsFail() {
        login("demo", "demo1234");
        drawer(R.id.nav_account);
        backend.fail("user/summary");
        backend.fail("user/saveaccount");
        device.tap("btnAccount");
        saveProfile("0812345678", "demo@melvizo.test", "", "", "");
        assertTrue(device.top() instanceof AccountActivity);
        assertEquals("0811111111", backend.user("demo", "phone"));
    }

    @Test
    public void passwordChecksStopTheSave() {
        login("demo", "demo1234");
        drawer(R.id.nav_account);
        device.tap("btnAccount");
        saveProfile("0811111111", "demo@melvizo.test", "demo1234", "aaa111", "bbb222");
        assertEquals("Password is not match ", ((EditText) device.view("editConPass")).getError().toString());
        saveProfile("0811111111", "demo@melvizo.test", "demo1234", "aaa111", "");
        assertEquals("Password is empty", ((EditText) device.view("editConPass")).getError().toString());
        assertFalse(requested("saveaccount"));
        assertEquals("demo1234", backend.user("demo", "password"));
    }

    private void saveProfile(String phone, String email, String oldPass, String newPass, String confirm) {
        device.type("editTextPhone", phone);
        device.type("editTextEmail", email);
        device.type("editOldPass", oldPass);
        device.type("editNewPass", newPass);
        device.type("editConPass", confirm);
        device.tap("btnSubmit");
    }

    /** Picks a drawer item as a tap on it does. */

    private String titles(String row) {
        ViewGroup list = (ViewGroup) device.view(row);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            sb.append(i > 0 ? ", " : "").append(((TextView) item.findViewById(R.id.txt_title)).getText());
        }
        return sb.append("]").toString();
    }
}
