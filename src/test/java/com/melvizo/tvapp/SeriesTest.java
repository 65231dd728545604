/*
 * Drives the series, rerun and episode screens through the shared device and stub backend, and
 * checks both what the screens show and the exact requests the app sent. Most tests log in through
 * the UI first; the others set HomeActivity.sessionId with backend.newSession and start an
 * activity directly from an intent. Static fields on HomeActivity and MainActivity (sessionId,
 * extPlayerEnabled, classicPlayerEnabled, publicAppPath) steer which path the app takes, and they
 * are shared by every test. lastRequest picks the newest recorded request that matches, so a test
 * that repeats a step checks only its latest effect.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.uplay.v3.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Series and reruns (issue 8): browse, seasons and episodes, play, resume, next/previous, favourites, rerun players. */
public class SeriesTest extends JobTestBase {
    /**
     * Base address of the stub backend's media files; expected stream URLs are built on it, for
     * example MEDIA + "vod/s-2001-1-3/auto-th/index.m3u8".
     */
    private static final String MEDIA = "http://127.0.0.1:8088/media/";

    @Test
    public void seriesCategoryFillsTheGridAndOpensDetails() {
        // Flows through the screens begin with a real login, so HomeActivity.sessionId holds a
        // session the backend knows.
        login("demo", "demo1234");
        drawer(R.id.nav_series);
        assertTrue(device.top() instanceof SeriesActivity);
        // Category index 0 must request catid=pop with the current session, and the grid then
        // holds the backend's two series.
        selectCategory("listCatSeries", 0);
        assertTrue(lastRequest("series/get/cat/").contains("catid=pop&user_loggedsession=" + HomeActivity.sessionId));
        assertEquals(2, ((android.widget.GridView) device.view("SeriesList")).getAdapter().getCount());
        // Tapping the first grid item opens SerieDetails for that series, whose title shows in
        // txtMovieTitle.
        device.item("SeriesList", 0);
        assertTrue(device.top() instanceof SerieDetails);
        assertEquals("Ocean Tales", text("txtMovieTitle"));
    }

    @Test
    public void seriesWithAFailedSessionReturnToLogin() {
        login("demo", "demo1234");
        drawer(R.id.nav_series);
        // The session is swapped after login, so the next category request carries an id the
        // backend never issued and the app has to fall back to login.
        HomeActivity.sessionId = "ended-elsewhere";
        selectCategory("listCatSeries", 0);
        assertTrue(device.top() instanceof MainActivity);
        assertEquals("Session Fail ,Please Login Again", ShadowToast.getTextOfLatestToast());
        // The logout request ends with the swapped id, so it reuses the session the app held when
        // the failure came.
        assertTrue(lastRequest("user/logout/").endsWith("=ended-elsewhere"));
    }

    @Test
    public void seriesEmptyCategoryShowsNoData() {
        login("demo", "demo1234");
        drawer(R.id.nav_series);
        // Index 4 maps to cat_docu, which the backend answers with no series; the noData view then
        // replaces the grid.
        selectCategory("listCatSeries", 4);
        assertTrue(lastRequest("series/get/cat/").contains("catid=cat_docu"));
        assertTrue(visible("noData"));
        assertFalse(visible("SeriesList"));
    }

    @Test
    public void rerunsLoadLatestAndCategoriesAndOpenDetailsWithPosterAndBackground() {
        login("demo", "demo1234");
        drawer(R.id.nav_rerun);
        assertTrue(device.top() instanceof RerunActivity);
        selectCategory("listCatRerun", 0);
        // Rerun category 0 loads the latest list rather than a category query, unlike index 2
        // below, which sends lang=en&catid=cat_rerun2.
        assertTrue(lastRequest("series/get/").contains("series/get/latest/?user_loggedsession="));
        device.item("RerunList", 0);
        Intent details = device.top().getIntent();
        assertEquals("Variety Night", text("txtMovieTitle"));
        // The details intent carries full poster and background URLs, built from the series code
        // under images/series/posters and images/series/backgrounds.
        assertEquals("http://127.0.0.1:8088/images/series/posters/s-2003.png", details.getStringExtra("serie_poster"));
        assertEquals("http://127.0.0.1:8088/images/series/backgrounds/s-2003.png", details.getStringExtra("serie_background"));
        // awaitRequest waits for an exact path match, so this passes only once the details screen
        // actually fetches the background image.
        assertTrue(awaitRequest("/images/series/backgrounds/s-2003.png"::equals));
        // Back returns to RerunActivity, whose category list is used again below.
        device.back();
        selectCategory("listCatRerun", 2);
        assertTrue(lastRequest("series/get/").contains("series/get/cat/?lang=en&catid=cat_rerun2"));
        device.item("RerunList", 0);
        assertEquals("Quiz Masters", text("txtMovieTitle"));
    }

    @Test
    public void rerunsWithAFailedSessionReturnToLogin() {
        login("demo", "demo1234");
        drawer(R.id.nav_rerun);
        HomeActivity.sessionId = "ended-elsewhere";
        selectCategory("listCatRerun", 1);
        assertTrue(device.top() instanceof MainActivity);
        assertEquals("Session Fail ,Please Login Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailsWithAFailedSessionReturnToLogin() {
        login("demo", "demo1234");
        drawer(R.id.nav_series);
        selectCategory("listCatSeries", 0);
        // Here the session goes bad only after the grid has loaded, so the failure comes from the
        // details screen's own requests.
        HomeActivity.sessionId = "ended-elsewhere";
        device.item("SeriesList", 0);
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(lastRequest("user/logout/").endsWith("=ended-elsewhere"));
    }

    @Test
    public void seasonsWithAnEmptyPosterAreListed() {
        // Starting SerieDetails directly skips login, so a backend session is set by hand first.
        HomeActivity.sessionId = backend.newSession("demo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerieDetails.class);
        intent.putExtra("serie_code", "s-2001");
        // Seasons are separated by "@" and each carries number, name and poster separated by ";";
        // the first season's poster field is empty, and it must still be listed.
        intent.putExtra("serie_seasons", "1;Pilot season;@2;Second;" + MEDIA + "p2.png");
        device.start(intent);
        device.item("gridView_phone", 0);
        assertEquals("Season 1", text("textView7"));
        assertTrue(lastRequest("series/get/episodes/").contains("serie_code=s-2001&season=1&"));
    }

    @Test
    public void seasonAndEpisodePlayInTheVodPlayer() {
        openOceanTales();
        // Index 1 is season 2, so the episode request switches to season=2.
        device.item("gridView_phone", 1);
        assertEquals("Season 2", text("textView7"));
        assertTrue(lastRequest("series/get/episodes/").contains("serie_code=s-2001&season=2&"));
        // Closing the episode list brings the season grid back.
        device.tap("close");
        assertTrue(visible("gridLayout"));
        device.item("gridView_phone", 0);
        // Episode index 1 is episode 2; the player gets SEASON "1", EPISODE "2" and an EPISODE_ID
        // joined as code-season-episode, s-2001-1-2.
        device.item("EpView_phone", 1);
        assertTrue(device.top() instanceof VodPlayer2);
        Intent player = device.top().getIntent();
        assertEquals("serie", player.getStringExtra("TYPE"));
        assertEquals("1", player.getStringExtra("SEASON"));
        assertEquals("2", player.getStringExtra("EPISODE"));
        assertEquals("s-2001-1-2", player.getStringExtra("EPISODE_ID"));
        assertTrue(lastRequest("vod/play/").contains("vod_type=series&vod_content_id=s-2001-1-2"));
        // The play request is followed by the stream request for that episode id under media/vod.
        assertTrue(awaitRequest("/media/vod/s-2001-1-2/auto-th/index.m3u8"::equals));
        // The player title joins the series title, S and the season, E and the episode, and the
        // episode name.
        assertEquals("Ocean Tales S1 E2 The Net", text("textView4"));
    }

    @Test
    public void episodePlaysInTheExternalPlayer() {
        // Registering the package with the shadow package manager makes the app see the external
        // player as installed.
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        openOceanTales();
        device.item("gridView_phone", 0);
        // The flag is static and shared across tests, so finally puts it back even when the tap
        // throws.
        HomeActivity.extPlayerEnabled = true;
        try {
            device.item("EpView_phone", 2);
        } finally {
            HomeActivity.extPlayerEnabled = false;
        }
        // endsWith pins vod_type and vod_content_id as the last query parameters; episode index 2
        // maps to s-2001-1-3.
        assertTrue(lastRequest("vod/play/").endsWith("&vod_type=series&vod_content_id=s-2001-1-3"));
        // lastOutside returns the intent sent to another app; it must target the external player's
        // package with the stream URL as its data.
        Intent mxIntent = lastOutside();
        assertEquals(MEDIA + "vod/s-2001-1-3/auto-th/index.m3u8", mxIntent.getDataString());
        assertEquals("com.mxtech.videoplayer.ad", mxIntent.getPackage());
    }

    @Test
    public void episodeInTheExternalPlayerWithTheServerDownKeepsTheDetailsOpen() {
        openOceanTales();
        device.item("gridView_phone", 0);
        HomeActivity.extPlayerEnabled = true;
        // Every vod/play request now fails; the app shows the toast asserted below and keeps the
        // details screen on top.
        backend.fail("vod/play/");
        device.item("EpView_phone", 2);
        assertEquals("Please install MX Player", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof SerieDetails);
    }

    @Test
    public void playShowsResumeOnceAnEpisodePositionWasSaved() {
        openOceanTales();
        assertEquals("Play", text("btnPlay"));
        device.item("gridView_phone", 0);
        device.item("EpView_phone", 1);
        device.back();   // hides the player's controls
        device.back();   // leaves, saving the position
        // The saved position names season 1, episode 2 and position 0.
        assertTrue(lastRequest("series/listener/").contains("serie_code=s-2001&serie_season=1&serie_episode=2&episode_lastposition=0"));
        // The backend stores it as season/episode/position, here 1/2/0.
        assertEquals("1/2/0", backend.position("demo", "s-2001"));
        // Leaving and reopening the series makes SerieDetails load the saved position, which turns
        // the button into Resume.
        device.back();
        device.item("SeriesList", 0);
        assertEquals("Resume", text("btnPlay"));
        // Resume starts the saved episode 2, id s-2001-1-2, rather than the first episode.
        device.tap("btnPlay");
        Intent player = device.top().getIntent();
        assertEquals("2", player.getStringExtra("EPISODE"));
        assertEquals("s-2001-1-2", player.getStringExtra("EPISODE_ID"));
    }

    @Test
    public void nextAndPreviousEpisodeFollowTheEpisodeCheck() {
        openOceanTales();
        device.item("gridView_phone", 0);
        device.item("EpView_phone", 1);
        // imageButton5 is next: from episode 2 the app checks episode 3 before playing it.
        device.tap("imageButton5");
        assertTrue(lastRequest("series/get/episodes/check/").endsWith("?serie_code=s-2001&season=1&episode=3"));
        assertTrue(lastRequest("vod/play/").contains("vod_content_id=s-2001-1-3"));
        assertEquals("Ocean Tales S1 E3 The Boat", text("textView4"));
        // imageButton1 is previous; the newest check now ends with episode=2, although an earlier
        // one ended with episode=3.
        device.tap("imageButton1");
        assertTrue(lastRequest("series/get/episodes/check/").endsWith("&episode=2"));
        assertTrue(lastRequest("vod/play/").contains("vod_content_id=s-2001-1-2"));
        // Two more nexts go from 2 to 3 to 4; after the check for episode 4 the player is gone and
        // SerieDetails is on top again.
        device.tap("imageButton5");
        device.tap("imageButton5");
        assertTrue(lastRequest("series/get/episodes/check/").endsWith("&episode=4"));
        assertTrue(device.top() instanceof SerieDetails);
    }

    @Test
    public void favouriteIsAddedShownAndRemoved() {
        openOceanTales();
        // The label flips after each tap, and the backend's favourite list for type serie follows
        // it.
        assertEquals("Add to favourites", text("btnFav"));
        device.tap("btnFav");
        assertEquals("Remove from favourites", text("btnFav"));
        assertEquals(List.of("s-2001"), backend.favourites("demo", "serie"));
        device.back();
        // Reopening the series shows the stored state, so the label here comes from the backend.
        device.item("SeriesList", 0);
        assertEquals("Remove from favourites", text("btnFav"));
        device.tap("btnFav");
        assertEquals("Add to favourites", text("btnFav"));
        assertEquals(List.of(), backend.favourites("demo", "serie"));
    }

    @Test
    public void favouriteTappedBeforeItsStateLoadsIsAdded() {
        HomeActivity.sessionId = backend.newSession("demo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SerieDetails.class);
        intent.putExtra("serie_code", "s-2001");
        intent.putExtra("serie_seasons", "2");
        // The activity is built outside device and only created, not started or resumed, before
        // the tap.
        SerieDetails details = Robolectric.buildActivity(SerieDetails.class, intent).create().get();
        details.findViewById(R.id.btnFav).performClick(); // the favourite lookup's answer is not handled yet
        // settle lets the pending requests finish; the favourite must end up added rather than
        // toggled off.
        device.settle();
        assertEquals(List.of("s-2001"), backend.favourites("demo", "serie"));
    }

    @Test
    public void rerunPlayerPlaysTheCatchUpStream() {
        HomeActivity.sessionId = backend.newSession("demo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RerunPlayerActivity.class);
        intent.putExtra("LASTCHANNEL", "hd-ch7");
        intent.putExtra("start_time", "1700000000");
        device.start(intent);
        // startsWith fixes the order of the leading query parameters: rerun, start_time, duration,
        // q and then c.
        assertTrue(lastRequest("tv/ch/play/").startsWith("/api-m/tv/ch/play/?rerun=1&start_time=1700000000&duration=10800&q=auto&c=hd-ch7&"));
        // The VideoView gets the catch-up stream for that channel and start time.
        assertEquals(MEDIA + "rerun/hd-ch7/1700000000/index.m3u8", videoUri());
    }

    @Test
    public void rerunPlayer2PlaysAndStepsToTheNextEpisode() {
        HomeActivity.sessionId = backend.newSession("demo");
        device.start(rerun2("1"));
        assertEquals("Variety Night", text("textView4"));
        assertEquals(MEDIA + "rerun/hd-ch3/1700000000/index.m3u8", videoUri());
        // imageButton4 steps to the next episode: it saves the position of episode 1, checks
        // episode 2, then asks for a new stream.
        device.tap("imageButton4");
        assertTrue(lastRequest("series/listener/").contains("serie_code=s-2003&serie_season=1&serie_episode=1&"));
        assertEquals("1/1/0", backend.position("demo", "s-2003"));
        assertTrue(lastRequest("series/get/episodes/check/").endsWith("serie_code=s-2003&season=1&episode=2"));
        // Two rerun stream requests are expected, one at start and one after the step.
        assertEquals(2, backend.requests().stream().filter(r -> r.contains("tv/ch/play/?rerun=1")).count());
        device.tap("imageButton4");
        assertTrue(lastRequest("series/get/episodes/check/").endsWith("&episode=3"));
        // The second step checks episode 3, after which the player is no longer on top.
        assertFalse(device.top() instanceof RerunPlayerActivity2);
    }

    @Test
    public void rerunPlayersCloseWithAToastWhenTheStreamRequestFails() {
        HomeActivity.sessionId = backend.newSession("demo");
        // Failing tv/ch/play covers both rerun players; each shows its own toast and closes.
        backend.fail("tv/ch/play/");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RerunPlayerActivity.class);
        intent.putExtra("LASTCHANNEL", "hd-ch7");
        intent.putExtra("start_time", "1700000000");
        device.start(intent);
        assertEquals("Can't load stream", ShadowToast.getTextOfLatestToast());
        assertFalse(device.top() instanceof RerunPlayerActivity);
        device.start(rerun2("1"));
        assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
        assertFalse(device.top() instanceof RerunPlayerActivity2);
    }

    @Test
    public void rerunPlayer2ClosesWithAToastWhenTheEpisodeCheckFails() {
        HomeActivity.sessionId = backend.newSession("demo");
        backend.fail("series/get/episodes/check/");
        // Episode 2 gives both directions a neighbour to check, episode 3 for next and episode 1
        // for previous.
        device.start(rerun2("2"));
        device.tap("imageButton4");
        assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
        assertFalse(device.top() instanceof RerunPlayerActivity2);
        // Clearing the toasts makes the second assertion see only what the previous-episode step
        // showed.
        ShadowToast.reset();
        device.start(rerun2("2"));
        device.tap("imageButton5");
        assertTrue(lastRequest("series/get/episodes/check/").endsWith("&episode=1"));
        assertEquals("Can't play this video", ShadowToast.getTextOfLatestToast());
        assertFalse(device.top() instanceof RerunPlayerActivity2);
    }

    @Test
    public void rerunPlayersSeekThirtySecondsAKeyPress() {
        HomeActivity.sessionId = backend.newSession("demo");
        MainActivity.publicAppPath = "app_public/tv";   // the build whose rerun player seeks on the bar
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RerunPlayerActivity.class);
        intent.putExtra("LASTCHANNEL", "hd-ch7");
        intent.putExtra("start_time", "1700000000");
        RerunPlayerActivity rerun = (RerunPlayerActivity) device.start(intent);
        VideoView video = (VideoView) device.view("videoView");
        // The shadow VideoView never prepares by itself, so the listener is called by hand to run
        // the app's prepared handling.
        shadowOf(video).getOnPreparedListener().onPrepared(null);   // the stream is ready
        // The progress bar is the framework's own view inside the media controller, found by its
        // android id.
        View bar = rerun.mediaController.findViewById(rerun.getResources().getIdentifier("mediacontroller_progress", "id", "android"));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One right-key press on the bar moves the position from 0 to 30000 ms.
        assertEquals(30000, video.getCurrentPosition());
        device.start(rerun2("1"));
        View seekBar = device.view("seekBar");
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The second player seeks the same 30000 ms from its own seekBar view.
        assertEquals(30000, ((VideoView) device.view("videoView")).getCurrentPosition());
    }

    /** The second rerun player on Variety Night (hd-ch3), season 1, at that episode. */
    private Intent rerun2(String episode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RerunPlayerActivity2.class);
        intent.putExtra("LASTCHANNEL", "hd-ch3");
        intent.putExtra("start_time", "1700000000");
        intent.putExtra("title_name_tha", "Variety Night");
        intent.putExtra("CODE", "s-2003");
        intent.putExtra("TYPE", "serie");
        intent.putExtra("SEASON", "1");
        intent.putExtra("EPISODE", episode);
        return intent;
    }

    /** Logs in and opens the first series of the first category (Ocean Tales) as a user does. */
    private void openOceanTales() {
        login("demo", "demo1234");
        drawer(R.id.nav_series);
        selectCategory("listCatSeries", 0);
        device.item("SeriesList", 0);
    }

    /**
     * Walks the recorded requests from newest to oldest and returns the first that contains path;
     * with no match it returns an empty string, so the caller's contains or endsWith check fails
     * instead of throwing.
     */
    private String lastRequest(String path) {
        List<String> all = backend.requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).contains(path)) return all.get(i);
        }
        return "";
    }

    /**
     * Reads the URI the app last set on videoView through its shadow.
     */
    private String videoUri() {
        return shadowOf((VideoView) device.view("videoView")).getVideoURIString();
    }

    @Test
    public void aFailedEpisodeCheckClosesEitherPlayer() {
        openOceanTales();
        device.item("gridView_phone", 0);
        // The substring matches series/get/episodes/check/, so every check fails in both passes of
        // the loop.
        backend.fail("episodes/check");
        // The same steps run with the default player and then with the classic one.
        for (boolean classic : new boolean[] {false, true}) {
            HomeActivity.classicPlayerEnabled = classic;
            device.item("EpView_phone", 1);
            device.tap("imageButton5");   // next
            // A failed check must close the player and leave SerieDetails on top, for next and
            // previous alike.
            assertTrue(device.top() instanceof SerieDetails);
            device.item("EpView_phone", 1);
            device.tap("imageButton1");   // previous
            assertTrue(device.top() instanceof SerieDetails);
        }
    }

    @Test
    public void classicPlayerGoesOnToTheNextEpisodeWhenOneEnds() {
        HomeActivity.sessionId = backend.newSession("demo");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VodPlayerClassic.class);
        intent.putExtra("TYPE", "series");
        intent.putExtra("CODE", "s-2001");
        intent.putExtra("SEASON", "1");
        intent.putExtra("EPISODE", "1");
        intent.putExtra("EPISODE_ID", "s-2001-1-1");
        device.start(intent);
        // Calling the completion listener by hand ends episode 1; settle lets the check and the
        // new stream request finish.
        shadowOf((VideoView) device.view("videoView")).getOnCompletionListener().onCompletion(null);
        device.settle();
        assertTrue(lastRequest("series/get/episodes/check/").endsWith("serie_code=s-2001&season=1&episode=2"));
        // The same VideoView then holds the stream for s-2001-1-2.
        assertEquals(MEDIA + "vod/s-2001-1-2/auto-th/index.m3u8", videoUri());
    }
}
