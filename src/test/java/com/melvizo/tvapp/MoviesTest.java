/*
 * Drives the movie screens through the shared device and backend helpers from JobTestBase. Each
 * test logs in, opens the movie list from the tablet menu button or the phone drawer, and picks a
 * movie. It then checks the details, favourites, the ExoPlayer and VideoView players, an external
 * player reached by intent, or the trailer screen. Most tests start from openMovie, which opens a
 * grid position of the first category. Which player runs is chosen by static flags on HomeActivity
 * set before Play is tapped. Outcomes are read as recorded backend requests, stored positions,
 * toasts or the activity on top.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.uplay.v3.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Movies: browse, details, favourites, VodPlayer2 / VodPlayerClassic, external player, trailer (issue 7). */
public class MoviesTest extends JobTestBase {

    /**
     * The qualifiers give a landscape 1280 by 800 dp screen. It shows the Vod menu button, a
     * Gallery of categories and a seven-column grid; the default-screen test below sees the same
     * grid with two columns.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void browseCategoriesOnTheTabletGridAndOpenAMovie() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV with its remote: the D-pad moves focus
        login("demo", "demo1234");
        device.tap("btnMenuVod");
        assertTrue(device.top() instanceof MovieActivity);
        // Six categories, indices 0 to 5; the last one is the empty category checked at the end of
        // this test.
        assertEquals(6, ((Gallery) device.view("listCatMov")).getCount());
        // Lets a second of test time pass before the grid is read, as most paths to the movie list
        // in these tests do.
        pass(1000);
        GridView grid = (GridView) device.view("movieList");
        assertEquals(7, grid.getNumColumns());
        assertEquals(3, grid.getCount());
        // After two D-pad downs, focus must sit in the grid with its first movie (position 0)
        // selected.
        device.key("DPAD_DOWN");
        device.key("DPAD_DOWN");
        assertTrue(grid.hasFocus());
        assertEquals(0, grid.getSelectedItemPosition());

        // Category index 2 must request catid cat_action and replace the grid's three movies with
        // two.
        selectCategory("listCatMov", 2);
        assertTrue(requested("vod/get/cat/?lang=en&catid=cat_action&"));
        assertEquals(2, grid.getCount());
        device.item("movieList", 1);
        assertTrue(device.top() instanceof MovieDetails);
        assertEquals("Star Harbour", text("txtMovieTitle"));

        // Back on the list, the sixth category (index 5) has no movies, so noData replaces the
        // grid.
        device.back();
        selectCategory("listCatMov", 5);
        assertTrue(visible("noData"));
        assertFalse(visible("movieList"));
    }

    @Test
    public void moviesWithAnEndedSessionGoBackToLogin() {
        login("demo", "demo1234");
        drawer(R.id.nav_movie);
        // backend.reset() ends the session at the server after the list screen opened, so the load
        // that follows must send the user back to MainActivity with the session toast.
        backend.reset();
        pass(1000);
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(ShadowToast.showedToast("Session Fail ,Please Login Again"));
    }

    @Test
    public void detailsShowTheMovieAndARelatedTitleReplacesThem() {
        login("demo", "demo1234");
        drawer(R.id.nav_movie);
        pass(1000);
        // Default qualifiers give the narrow layout, where the same grid has two columns.
        assertEquals(2, ((GridView) device.view("movieList")).getNumColumns());
        device.item("movieList", 0);
        assertEquals("The Long Road", text("txtMovieTitle"));
        // The details line joins year, running time and rating with " | ".
        assertEquals("2020 | 118 min | PG-13", text("txtMovDet"));
        assertEquals("Anan Wong", text("txtDirector"));
        assertEquals("Thai, Soundtrack", text("txtAudio"));
        assertEquals("Play", text("btnPlay"));

        // gridView_phone holds related titles on the details screen. Picking its second entry
        // replaces the shown movie in place, and a single back still reaches MovieActivity, so no
        // second details screen was stacked.
        device.item("gridView_phone", 1);
        assertEquals("Silent River", text("txtMovieTitle"));
        device.back();
        assertTrue(device.top() instanceof MovieActivity);
    }

    @Test
    public void favouriteIsAddedAndRemovedAtTheServer() {
        openMovie(0);
        // The label toggles between the addfav and remfav strings, and backend.favourites shows
        // the server's vod favourites for demo after each tap.
        assertEquals(string(R.string.addfav), text("btnFav"));
        device.tap("btnFav");
        assertEquals(string(R.string.remfav), text("btnFav"));
        assertEquals("[m-1001]", backend.favourites("demo", "vod").toString());

        // Reopening the movie must read the favourite state back, so the label starts as remfav
        // before the removing tap.
        device.back();
        device.item("movieList", 0);
        assertEquals(string(R.string.remfav), text("btnFav"));
        device.tap("btnFav");
        assertEquals(string(R.string.addfav), text("btnFav"));
        assertEquals("[]", backend.favourites("demo", "vod").toString());
    }

    @Test
    public void favouriteTappedBeforeItsStateLoadsIsAdded() {
        // Sets the static session id by hand because no login runs in this test.
        HomeActivity.sessionId = backend.newSession("demo");
        // The extras give the movie code and trailer id that the other tests see for the first
        // movie (m-1001, yt1001).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetails.class)
                .putExtra("movie_code", "m-1001").putExtra("movie_youtubeid", "yt1001");
        // Only create() runs, and the click comes before settle(), so whatever the screen asked
        // for at start is still pending at the click.
        MovieDetails details = Robolectric.buildActivity(MovieDetails.class, intent).create().get();
        details.findViewById(R.id.btnFav).performClick(); // the favourite lookup's answer is not handled yet
        device.settle();
        assertEquals("[m-1001]", backend.favourites("demo", "vod").toString());
    }

    @Test
    public void playStreamsInExoPlayerSavesThePositionOnBackAndResumes() {
        openMovie(0);
        device.tap("btnPlay");
        assertTrue(device.top() instanceof VodPlayer2);
        assertEquals("The Long Road", text("textView4"));
        // The play request carries the session id and "pref" for sound and resolution.
        assertTrue(requested("vod/play/?user_loggedsession=" + HomeActivity.sessionId
                + "&vod_type=movie&vod_content_id=m-1001&vod_sound=pref&res=pref"));
        // awaitRequest takes a predicate over request paths; this method reference matches only
        // the exact playlist path.
        assertTrue(awaitRequest("/media/vod/m-1001/auto-th/index.m3u8"::equals));

        // imageButton4 jumps 30 seconds ahead, so the position reads 00:30.
        device.tap("imageButton4");
        assertEquals("00:30", text("exo_position"));
        // Two backs lead from the player to MovieDetails, and leaving must store the position in
        // milliseconds: 30 s becomes "30000".
        device.back();
        device.back();
        assertTrue(device.top() instanceof MovieDetails);
        assertEquals("30000", backend.position("demo", "m-1001"));

        // Playing again resumes from the stored 30000 ms, shown as 00:30.
        device.tap("btnPlay");
        assertEquals("00:30", text("exo_position"));
    }

    @Test
    public void playerControlsPauseSeekAspectAudioQualityAndSubtitles() {
        openMovie(0);
        device.tap("btnPlay");
        PlayerView playerView = (PlayerView) device.view("videoView");
        // imageButton3 toggles pause and play, checked through the player's playWhenReady flag.
        device.tap("imageButton3");
        assertFalse(playerView.getPlayer().getPlayWhenReady());
        device.tap("imageButton3");
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        device.tap("imageButton4");
        assertEquals("00:30", text("exo_position"));
        // imageButton2 brings 00:30 back to 00:00.
        device.tap("imageButton2");
        assertEquals("00:00", text("exo_position"));

        // textView9 cycles the aspect mode. One tap gives Stretch, PlayerView resize mode 3
        // (RESIZE_MODE_FILL); two more taps reach Original, mode 0 (RESIZE_MODE_FIT).
        device.tap("textView9");
        assertEquals("Aspect Ratio: Stretch", text("textView9"));
        assertEquals(3, playerView.getResizeMode());
        device.tap("textView9");
        device.tap("textView9");
        assertEquals("Aspect Ratio: Original", text("textView9"));
        assertEquals(0, playerView.getResizeMode());

        // Each setting label opens its own list (listView2 audio, listView4 quality, listView3
        // subtitles), and the label then shows the picked entry.
        device.tap("textView7");
        device.item("listView2", 1);
        assertEquals("Audio: Soundtrack", text("textView7"));
        device.tap("textView5");
        device.item("listView4", 2);
        assertEquals("Quality: 720", text("textView5"));
        // Choosing 720 must fetch that quality's playlist.
        assertTrue(awaitRequest("/media/vod/m-1001/720-en/index.m3u8"::equals));

        // Subtitle entry 2 loads the English .srt and puts its cue text in subs_box; entry 0 turns
        // subtitles off and empties the box.
        device.tap("textView10");
        device.item("listView3", 2);
        assertEquals("Subs: English", text("textView10"));
        assertTrue(backend.requests().contains("/media/subs/m-1001/en.srt"));
        assertEquals("The Long Road", text("subs_box"));
        device.tap("textView10");
        device.item("listView3", 0);
        assertEquals("", text("subs_box"));
    }

    @Test
    public void classicPlayerSettingPlaysInTheVideoViewAndSavesThePosition() {
        openMovie(0);
        HomeActivity.classicPlayerEnabled = true; // what the settings' classic player switch sets
        device.tap("btnPlay");
        assertTrue(device.top() instanceof VodPlayerClassic);
        assertEquals("The Long Road", text("textView4"));
        VideoView video = (VideoView) device.view("videoView");
        // The VideoView gets the same stream URL that the ExoPlayer path fetched, on the local
        // test server.
        assertEquals("http://127.0.0.1:8088/media/vod/m-1001/auto-th/index.m3u8", shadowOf(video).getVideoURIString());

        device.tap("textView10");
        device.item("listView3", 2);
        assertTrue(backend.requests().contains("/media/subs/m-1001/en.srt"));
        // Skip 30 s, then leave with two backs: the classic player must also save 30000 ms.
        device.tap("imageButton4");
        device.back();
        device.back();
        assertTrue(device.top() instanceof MovieDetails);
        assertEquals("30000", backend.position("demo", "m-1001"));
    }

    @Test
    public void externalPlayerFromDetailsGetsTheStreamAndItsPositionIsSaved() {
        openMovie(0);
        // Registers the external player's package so the app finds it. The play intent is then
        // checked for that package and for the stream URL as its data.
        installMxPlayer();
        HomeActivity.extPlayerEnabled = true; // what the settings' external player switch sets
        device.tap("btnPlay");
        Intent mx = lastOutside();
        assertEquals("com.mxtech.videoplayer.ad", mx.getPackage());
        assertEquals("http://127.0.0.1:8088/media/vod/m-1001/auto-th/index.m3u8", mx.getDataString());

        // The player's result carries 45000 ms in its "position" extra, and that value must reach
        // the server unchanged.
        returnFromMxPlayer(mx, 45000);
        assertEquals("45000", backend.position("demo", "m-1001"));
    }

    @Test
    public void externalPlayerCancelledWithoutDataKeepsTheSavedPosition() {
        openMovie(0);
        installMxPlayer();
        HomeActivity.extPlayerEnabled = true;
        device.tap("btnPlay");
        // A cancelled result with no data intent must report no position: no vod/listener/ request
        // is made and the details stay on top.
        shadowOf(device.top()).receiveResult(lastOutside(), Activity.RESULT_CANCELED, null);
        device.settle();
        assertTrue(device.top() instanceof MovieDetails);
        assertFalse(requested("vod/listener/"));
    }

    @Test
    public void externalPlayerFromTheHomeHeroSavesItsPosition() {
        login("demo", "demo1234");
        installMxPlayer();
        HomeActivity.extPlayerEnabled = true;
        // Home's heroPlay plays m-1001 in this data. With the external player on, the stream comes
        // from the playmx request with auto for mkv and resolution.
        device.tap("heroPlay");
        assertTrue(requested("vod/playmx/?has_mkv=auto&movie_code=m-1001&res=auto&"));
        Intent mx = lastOutside();
        assertEquals("http://127.0.0.1:8088/media/vod/m-1001/auto-th/index.m3u8", mx.getDataString());

        // The 61000 ms returned is saved for the hero's movie.
        returnFromMxPlayer(mx, 61000);
        assertEquals("61000", backend.position("demo", "m-1001"));
    }

    @Test
    public void trailerPlaysTheLookedUpUrlAndNaHidesTheButton() {
        openMovie(0);
        device.tap("btnTrailer");
        assertTrue(device.top() instanceof TrailerActivity);
        // The trailer URL is looked up by the movie's trailer id (yt1001), and the VideoView plays
        // the playlist that the lookup returns.
        assertTrue(backend.requests().contains("/backend/youtube_filescrape/result.php?type=Download&videoid=yt1001"));
        VideoView video = (VideoView) device.view("videoView");
        assertEquals("http://127.0.0.1:8088/media/trailer/yt1001/index.m3u8", shadowOf(video).getVideoURIString());

        // The second related title has no trailer, so its details hide btnTrailer.
        device.back();
        device.item("gridView_phone", 1);
        assertEquals("Silent River", text("txtMovieTitle"));
        assertFalse(visible("btnTrailer"));
    }

    @Test
    public void externalPlayAndTrailerWithTheServerDownKeepTheDetailsOpen() {
        openMovie(0);
        HomeActivity.extPlayerEnabled = true;
        // Both the play request and the trailer lookup are made to fail. Play then ends with the
        // install-player toast, and the trailer tap leaves MovieDetails on top.
        backend.fail("vod/play/");
        backend.fail("youtube_filescrape/");
        device.tap("btnPlay");
        assertEquals("Please install MX Player", ShadowToast.getTextOfLatestToast());
        device.tap("btnTrailer");
        assertTrue(device.top() instanceof MovieDetails);
    }

    @Test
    public void playerWithoutAPackageSaysSoAndCloses() {
        // User lite has no package for movies, so Play shows the package toast and stays on the
        // details.
        login("lite", "lite1234");
        drawer(R.id.nav_movie);
        pass(1000);
        device.item("movieList", 0);
        device.tap("btnPlay");
        assertEquals("You do not have a package for this content", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MovieDetails);
    }

    @Test
    public void playerWithAnEndedSessionLogsOutToLogin() {
        openMovie(0);
        // Ending the session after the details opened makes Play show the session toast and return
        // to MainActivity.
        backend.reset();
        device.tap("btnPlay");
        assertTrue(ShadowToast.showedToast("Error Session Failed , Please You Login Again."));
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void playerWithoutAStreamUrlShowsTheLinkError() {
        login("demo", "demo1234");
        drawer(R.id.nav_movie);
        // Category index 3 is picked straight after the drawer opens. Its second movie has no
        // stream URL, so Play shows the link error and the details stay.
        selectCategory("listCatMov", 3);
        device.item("movieList", 1);
        assertEquals("Coming Soon", text("txtMovieTitle"));
        device.tap("btnPlay");
        assertEquals("Video link Error", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MovieDetails);
    }

    /** Logs in as demo, opens Movies from the phone drawer and the movie at this place of the first category. */
    private void openMovie(int position) {
        login("demo", "demo1234");
        drawer(R.id.nav_movie);
        // Waits the same second as the tests that open the list by hand, before a grid position is
        // picked.
        pass(1000);
        device.item("movieList", position);
        assertTrue(device.top() instanceof MovieDetails);
    }

    private void installMxPlayer() {
        // A bare PackageInfo with only the package name is added to Robolectric's package manager,
        // so a lookup of that name finds it installed.
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
    }

    /** MX Player returns its stopped position to the screen that started it. */
    private void returnFromMxPlayer(Intent mx, int position) {
        Activity screen = device.top();
        // The started intent comes back to the top activity as RESULT_OK, with the stopped
        // position in the "position" extra.
        shadowOf(screen).receiveResult(mx, Activity.RESULT_OK, new Intent().putExtra("position", position));
        device.settle();
    }

    /**
     * Reads a resource string through the top activity, so the expected labels match the resources
     * the screen shows.
     */
    private String string(int id) {
        return device.top().getString(id);
    }

    @Test
    public void playerReleasesItsStreamOnASubtitleReloadAndLeavesWhileOneLoads() {
        openMovie(0);
        device.tap("btnPlay");
        // Keeps the first player to check that the subtitle reload builds a new one and releases
        // the old one. The release is read from the player's playerReleased field by reflection.
        Player first = ((PlayerView) device.view("videoView")).getPlayer();
        device.tap("textView10");
        device.item("listView3", 2);   // the first subtitle choice reloads the stream
        assertNotSame(first, ((PlayerView) device.view("videoView")).getPlayer());
        assertTrue((Boolean) ReflectionHelpers.getField(first, "playerReleased"));

        // The quality pick goes through performItemClick with no settle, so the new stream is
        // still pending when both backs come; the screen must still close to MovieDetails.
        device.tap("textView5");
        ((ListView) device.view("listView4")).performItemClick(null, 2, 2);
        device.top().onBackPressed();   // back twice before the new quality's stream has come
        device.top().onBackPressed();
        device.settle();
        assertTrue(device.top() instanceof MovieDetails);
    }

    @Test
    public void classicPlayerSeeksThirtySecondsAKeyPressOnTheBar() {
        openMovie(0);
        HomeActivity.classicPlayerEnabled = true;
        device.tap("btnPlay");
        View seekBar = device.view("seekBar");
        // A DOWN and UP pair of DPAD_RIGHT on the seek bar is one press and must move the
        // VideoView 30000 ms ahead.
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(30000, ((VideoView) device.view("videoView")).getCurrentPosition());
    }

    @Test
    public void classicPlayerStopsUpdatingItsClockOnceLeft() throws InterruptedException {
        openMovie(0);
        HomeActivity.classicPlayerEnabled = true;
        device.tap("btnPlay");
        VideoView video = (VideoView) device.view("videoView");
        // Gives the shadow VideoView a ten-minute duration and fires its prepared listener by
        // hand, so the player screen gets its prepared callback.
        shadowOf(video).setDuration(600000);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        device.back();
        device.back();
        assertTrue(device.top() instanceof MovieDetails);
        // After 1.2 s of real time, no live thread's stack may still contain pollPlayback once the
        // screen is gone.
        Thread.sleep(1200);
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> Arrays.toString(t.getStackTrace()).contains("pollPlayback")));
    }
}
