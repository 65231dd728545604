/*
 * Exercises the sport list and the search screen against the backend's fixed data. It plays a
 * match in the built-in live player or in an external player, and sends a private channel to the
 * PIN screen. It also checks that search results open movie or serie details and that a long press
 * toggles a channel favourite. assertPlayerGets checks both the play request and the later stream
 * fetch, settling repeatedly because the stream is requested only after the player screen opens.
 * The after-hook clears the static external-player flag that one test sets, because static state
 * would otherwise carry into the tests that follow.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;
import it.sephiroth.android.library.widget.HListView;

/** Sport (job 34) and search (job 35), issue 9. */
public class SportAndSearchTest extends JobTestBase {

    @After
    public void builtInPlayer() {
        HomeActivity.extPlayerEnabled = false;
    }

    @Test
    public void sportListsTodaysMatchesAndPlaysAOneChannelMatch() {
        login("demo", "demo1234");
        drawer(R.id.nav_sport);
        assertTrue(device.top() instanceof SportActivity);
        // Four matches are listed; the first row's league and channel count are read from the
        // visible text fields.
        assertEquals(4, ((HListView) device.view("ListSPL")).getChildCount());
        assertFalse(visible("noLive"));
        assertEquals("Premier League", text("textView26"));
        assertEquals("2 Channels", text("textView46"));

        // The second match has a single channel, so it goes straight to the player without a
        // channel picker.
        device.item("ListSPL", 1);
        assertPlayerGets("sp-2");
    }

    @Test
    public void twoChannelMatchShowsBothChannelsAndPlaysTheOnePicked() {
        login("demo", "demo1234");
        drawer(R.id.nav_sport);
        // The first match has two channels, so it opens a picker showing both buttons.
        device.item("ListSPL", 0);
        assertTrue(device.top() instanceof SportChannelsActivity);
        assertTrue(visible("imageButton") && visible("imageButton2"));

        device.tap("imageButton2");
        assertPlayerGets("sp-2");
    }

    @Test
    public void externalPlayerGetsTheMatchStreamAndAPrivateChannelAsksForThePin() {
        login("demo", "demo1234");
        // The external player is only used when the flag is set and the package is installed, so
        // both are arranged before opening sport.
        HomeActivity.extPlayerEnabled = true;
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        drawer(R.id.nav_sport);

        device.item("ListSPL", 2);
        Intent play = lastOutside();
        assertEquals("com.mxtech.videoplayer.ad", play.getPackage());
        // The external player receives the stream address itself, built from BASE, the channel
        // code sp-1 and the isp path.
        assertEquals(StubBackend.BASE + "/media/tv/sp-1/isp1-auto/index.m3u8", play.getDataString());

        // The fourth match's channel is private: the PIN screen opens, and its play request is not
        // sent beforehand.
        device.item("ListSPL", 3);
        assertTrue(device.top() instanceof PinActivity);
        assertFalse(requested("c=xxx-1"));
    }

    @Test
    public void searchOpensAMovieOrASerieAndLongPressTogglesAChannelFavourite() {
        login("demo", "demo1234");
        drawer(R.id.nav_search);
        device.tap("txtSearch");
        device.type("txtSearch", "night");
        ((EditText) device.view("txtSearch")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        device.settle();
        // The search request carries the language, the term and the current session.
        assertTrue(requested("search/?lang=en&searchfor=night&user_loggedsession=" + HomeActivity.sessionId));
        assertEquals(2, count("gridItems"));

        device.item("gridItems", 0);
        assertTrue(device.top() instanceof MovieDetails);
        assertEquals("Bangkok Nights", text("txtMovieTitle"));
        device.back();
        device.item("gridItems", 1);
        assertTrue(device.top() instanceof SerieDetails);
        assertEquals("2023 | Thailand | G", text("txtMovDet"));
        device.back();

        device.type("txtSearch", "news");
        // Enter also submits; the long press then adds the first news result to the TV favourites.
        device.key("ENTER");
        device.longItem("gridItems", 0);
        assertEquals(List.of("nw-1"), backend.favourites("demo", "tv"));
        assertEquals("Channel Added to Favorites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchUnderThreeCharactersIsTooShort() {
        login("demo", "demo1234");
        drawer(R.id.nav_search);
        // Two characters is under the three-character minimum, so the search is refused locally
        // and no request is sent.
        device.type("txtSearch", "oc");
        device.tap("btnSearch");
        assertEquals("Search term too short", ShadowToast.getTextOfLatestToast());
        assertFalse(requested("search/"));
    }

    @Test
    public void searchWithoutResultsSaysSo() {
        login("demo", "demo1234");
        drawer(R.id.nav_search);
        device.type("txtSearch", "zzz");
        device.tap("btnSearch");
        assertEquals(0, count("gridItems"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No Results Found for "));
    }

    @Test
    public void searchFavouriteHidesTheLoaderAndAFailedReplyReadsAsRemoved() {
        login("demo", "demo1234");
        drawer(R.id.nav_search);
        device.type("txtSearch", "news");
        device.tap("btnSearch");
        device.longItem("gridItems", 0);
        // The loader must be hidden once the favourite toggle has finished.
        assertFalse(visible("loader"));
        // With the fav request failing, the app still reports a removal; a failed reply is read as
        // the channel having been removed.
        backend.fail("tv/fav");
        device.longItem("gridItems", 0);
        assertEquals("Channel Removed to Favorites", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aResultRowReusedForAnUnwatchedMovieHidesTheTimeLeft() {
        login("demo", "demo1234");
        drawer(R.id.nav_search);
        ArrayList<HashMap<String, String>> movies = new ArrayList<>();
        // The first movie's last position of 1800000 ms is 30 minutes into a 90-minute runtime,
        // leaving 60 minutes, shown as 01:00:00 left; the second has no runtime and no position.
        for (String[] m : new String[][] {{"m-1001", "90", "1800000"}, {"m-1002-th", "NA", "0"}}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("content_type", "movie");
            row.put("content_code", m[0]);
            row.put("content_runtime", m[1]);
            row.put("content_lastpos", m[2]);
            row.put("tag1", "NA");
            movies.add(row);
        }
        TvModeContentListAdapter adapter = new TvModeContentListAdapter(device.top(), movies);
        View row = adapter.getView(0, null, (ViewGroup) device.view("gridItems"));
        TextView left = row.findViewById(R.id.txtWatchedString);
        assertEquals("01:00:00 left", left.getText().toString());
        // The first row's view is passed back as convertView, so the unwatched movie must hide the
        // time-left text that the recycled view still carries.
        adapter.getView(1, row, (ViewGroup) device.view("gridItems"));
        assertEquals(View.GONE, left.getVisibility());
    }

    // ------------------------------------------------------------------------------------------


    /** The live player opens on the channel and asks the stand-in for its stream. */
    private void assertPlayerGets(String channel) {
        assertTrue(device.top() instanceof TvExoPlayerActivityNative);
        assertEquals(channel, device.top().getIntent().getStringExtra("LASTCHANNEL"));
        // The trailing & keeps sp-2 from also matching a longer channel code.
        assertTrue(requested("tv/ch/play_v3/?c=" + channel + "&"));
        // The stream is fetched after the player starts, so the device is settled up to 40 times
        // until that request shows up.
        for (int i = 0; i < 40 && !requested("/media/tv/" + channel + "/"); i++) {
            device.settle();
        }
        assertTrue(requested("/media/tv/" + channel + "/"));
    }
}
