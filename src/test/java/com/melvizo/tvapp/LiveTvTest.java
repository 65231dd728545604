/*
 * Exercises the live TV screens end to end. Tv_Home's rows, the built-in player, TvActivity's grid
 * and the PIN screen are driven through the device helper, and each test checks what the stub
 * backend was asked for, what the screen shows, or which stream the player holds. Several tests
 * hold the backend's monitor around a few steps to keep a reply pending, then idle the main looper
 * by hand, which pins down the order in which replies and key presses reach a screen. Tests that
 * set HomeActivity's player switches have them cleared after each test.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Gallery;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.StubBackend;

/** Live TV (issue 6): Tv_Home rows, the built-in player, zapping, favourites, external player, TvActivity, PIN. */
public class LiveTvTest extends JobTestBase {

    /**
     * Runs after every test, so the external-player and default-player switches that some tests
     * turn on end each test off.
     */
    @After
    public void playerSettingsOff() {
        HomeActivity.extPlayerEnabled = false;
        HomeActivity.defaultPlayerEnabled = false;
    }

    /**
     * The first tap on a row item only previews it in the hero area and leaves Tv_Home on top; a
     * second tap on the same item opens the player.
     */
    @Test
    public void tvHomeShowsItsRowsPreviewsAPopularChannelThenPlaysIt() {
        login("demo", "demo1234");
        device.start(Tv_Home.class);
        assertEquals(4, count("ListCatTv"));
        assertEquals(2, count("ListCatSP"));
        assertEquals(2, count("ListCatEN"));
        assertEquals(0, count("ListCatFV"));
        // Only the category with id cat_ot has its channels fetched here, while a request carrying
        // catid=99 must never go out.
        assertTrue(requested("tv/ch/get/cat/?catid=cat_ot&"));
        assertFalse(requested("catid=99&"));

        device.item("ListCatTv", 2);
        assertEquals("Sport One", text("heroTitle"));
        assertTrue(text("Epg1").startsWith("LIVE - "));
        assertTrue(device.top() instanceof Tv_Home);

        device.item("ListCatTv", 2);
        assertPlaying("sp-1");
    }

    /**
     * With every screenshot request failing, the hero still fills in from the first channel, and
     * its play button opens that channel.
     */
    @Test
    public void tvHomeHeroShowsTheChannelWhenItsScreenshotFails() {
        login("demo", "demo1234");
        backend.fail("tv/screenshots/");
        device.start(Tv_Home.class);
        assertEquals("Channel 3 HD", text("heroTitle"));
        assertTrue(text("Epg1").startsWith("LIVE - "));
        device.tap("heroPlay");
        assertPlaying("hd-ch3");
    }

    /**
     * Counting matters: the failed category load must send exactly one logout request while
     * returning to MainActivity.
     */
    @Test
    public void tvHomeWithFailedCategoriesLogsOutOnce() {
        login("demo", "demo1234");
        backend.fail("tv/ch/get/cat");
        device.start(Tv_Home.class);
        assertTrue(device.top() instanceof MainActivity);
        assertEquals(1, backend.requests().stream().filter(r -> r.contains("user/logout/")).count());
    }

    /**
     * Item 1 of the sport row is a match with a single channel, so tapping it goes straight to
     * playing sp-2.
     */
    @Test
    public void sportRowPlaysTheChannelOfASingleChannelMatch() {
        login("demo", "demo1234");
        device.start(Tv_Home.class);
        device.item("ListCatSPL", 1);
        assertPlaying("sp-2");
    }

    /**
     * Opening the player from Home's row also fetches its category list, with a language parameter
     * and vip=no in the query.
     */
    @Test
    public void playerOverlayListsCategoriesAndChannelsShowsTheGuideAndHides() {
        login("demo", "demo1234");
        device.item("ListCatTv", 0);
        assertPlaying("hd-ch3");
        assertTrue(requested("cats/get/tv/?lang=") && requested("&vip=no"));
        assertEquals(10 * 256, count("galleryTvCats"));
        assertEquals(2 * 4, count("galleryTvChannels"));
        assertTrue(visible("tvOverlay"));

        // Picking another channel in the open overlay switches the stream and fills the now and
        // next guide lines.
        device.item("galleryTvChannels", 3);
        assertPlaying("nw-1");
        assertTrue(text("titlenamechannel").startsWith("NOW:  "));
        assertTrue(visible("nexttitlenamechannel") && visible("nexttitlenamechannel2"));

        // After overlayDelay of device time with no input, the overlay hides itself.
        pass(HomeActivity.overlayDelay);
        assertFalse(visible("tvOverlay"));

        // The volume key moves the music stream by one step, and the overlay's volume bar follows
        // it; the overlay comes back, but linayout22 stays hidden.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        device.key("VOLUME_UP");
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(before + 1, ((SeekBar) device.view("volBar")).getProgress());
        assertTrue(visible("tvOverlay"));
        assertFalse(visible("linayout22"));

        // The first back only hides the overlay; the second closes the player and returns to Home.
        device.back();
        assertFalse(visible("tvOverlay"));
        device.back();
        assertTrue(device.top() instanceof HomeActivity);
    }

    /**
     * The player is closed by two backs, and its category list is made to fail before it reopens,
     * so playback must not depend on that list.
     */
    @Test
    public void playerReopenedWhileItsCategoriesFailStillPlays() {
        login("demo", "demo1234");
        device.item("ListCatTv", 0);
        device.back();
        device.back();
        backend.fail("cats/get/tv/");
        device.item("ListCatTv", 0);
        assertPlaying("hd-ch3");
        assertEquals(0, count("galleryTvCats"));
    }

    /**
     * setup() runs the activity through create, start and resume while the reply is pending, so
     * back is pressed before any stream starts.
     */
    @Test
    public void backBeforeTheServerAnswersClosesThePlayer() {
        login("demo", "demo1234");
        TvExoPlayerActivityNative player;
        synchronized (backend) { // the server has not answered yet
            player = Robolectric.buildActivity(TvExoPlayerActivityNative.class, playerIntent()).setup().get();
            player.onBackPressed();
        }
        assertTrue(player.isFinishing());
        // Once the pending work settles, the view must hold no player, so a reply arriving after
        // back cannot attach one.
        device.settle();
        assertEquals(null, ((PlayerView) player.findViewById(com.uplay.v3.R.id.player_view2)).getPlayer());
    }

    @Test
    public void downOnTheCategoriesBeforeTheirFirstChannelsArriveStaysThere() throws InterruptedException {
        // Touch mode off makes focus and D-pad keys behave as on a TV remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV with its remote
        login("demo", "demo1234");
        ActivityController<TvExoPlayerActivityNative> player;
        synchronized (backend) {
            player = Robolectric.buildActivity(TvExoPlayerActivityNative.class, playerIntent()).setup();
        }
        awaitRequest(r -> r.contains("cats/get/tv/"));
        // The 100 ms idle below runs the queued category result on the main thread, while the held
        // monitor keeps the first category's channels pending.
        awaitBackground(); // the categories have arrived; the screen takes them below
        synchronized (backend) { // the first category's channels have not arrived yet
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // DPAD_DOWN with no channels loaded yet must leave focus on the category gallery.
            assertTrue(player.get().categoryGallery.hasFocus());
            player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            assertTrue(player.get().categoryGallery.hasFocus());
        }
        device.settle();
    }

    /**
     * Each 700 ms idle runs past the 600 ms category delay, so both selections send their channel
     * request; only the later category's two channels may end up shown.
     */
    @Test
    public void twoCategoryLoadsInFlightShowOnlyTheLatestChannels() {
        login("demo", "demo1234");
        device.item("ListCatTv", 0);
        Gallery categories = (Gallery) device.view("galleryTvCats");
        int popular = categories.getSelectedItemPosition();
        synchronized (backend) { // a slow server: Movies' channels are still on their way when Documentary's are asked for
            categories.setSelection(popular + 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            categories.setSelection(popular + 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        }
        device.settle();
        assertTrue(requested("catid=cat_mv&") && requested("catid=cat_dc&"));
        assertEquals(2, count("galleryTvChannels"));
    }

    /**
     * Keys 9, 0 and 1 zap to channel 901. The two waits cover the zap lookup and then the play
     * attempt, which this account has no package for.
     */
    @Test
    public void zapToAChannelWithoutPackageClosesThePlayerAndItsStream() throws InterruptedException {
        liteWithThePinOnChannel3();
        SimpleExoPlayer playing = (SimpleExoPlayer) ((PlayerView) device.view("player_view2")).getPlayer();
        device.key("9");
        device.key("0");
        device.key("1");
        pass(2000);
        pass(1000);
        assertEquals("You do not have a package for this content", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof HomeActivity);
        // The old player's playback thread is given up to two seconds to end, which shows the
        // stream was released as the player closed.
        Thread playback = playing.getPlaybackLooper().getThread();
        playback.join(2000);
        assertFalse(playback.isAlive());
    }

    /**
     * The looper is idled directly instead of through pass, so the play request for the private
     * channel goes out without its reply being handled.
     */
    @Test
    public void channelPickedWhileAZapToAChannelWithoutPackageLoadsDoesNotPlayIt() throws InterruptedException {
        liteWithThePinOnChannel3();
        device.key("9");
        device.key("0");
        device.key("1");
        pass(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // Private One is asked for...
        awaitRequest(r -> r.contains("play_v3/?c=xxx-1&"));
        awaitBackground();
        ((Gallery) device.view("galleryTvChannels")).performItemClick(null, 1, 1); // ...and Channel 7 HD picked before its answer shows
        awaitRequest(r -> r.contains("play_v3/?c=hd-ch7&"));
        awaitBackground();
        device.settle();
        assertEquals("You do not have a package for this content", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With live pause off by default, the play/pause key leaves playWhenReady true.
     */
    @Test
    public void playPauseKeyPausesAndResumesTheLiveStreamOnlyWithLivePauseOn() {
        login("demo", "demo1234");
        device.item("ListCatTv", 0);
        device.key("MEDIA_PLAY_PAUSE");
        assertTrue(((PlayerView) device.view("player_view2")).getPlayer().getPlayWhenReady());
        device.back();
        device.back();

        // Turning on the live-pause switch in settings makes the same key toggle playWhenReady off
        // and back on.
        drawer(com.uplay.v3.R.id.nav_setting);
        device.tap("switchLivePause");
        device.back();
        device.item("ListCatTv", 0);
        device.key("MEDIA_PLAY_PAUSE");
        assertFalse(((PlayerView) device.view("player_view2")).getPlayer().getPlayWhenReady());
        device.key("MEDIA_PLAY_PAUSE");
        assertTrue(((PlayerView) device.view("player_view2")).getPlayer().getPlayWhenReady());
    }

    @Test
    public void playerWithoutPackageToastsAndCloses() {
        // The lite account has no private package.
        login("lite", "lite1234");
        // Private mode is set before the screen starts, so Tv_Home starts with it on.
        HomeActivity.privateMode = "yes";
        device.start(Tv_Home.class);
        device.item("ListCatXX", 0);
        assertEquals("You do not have a package for this content", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof Tv_Home);
    }

    @Test
    public void playerOnAFailedSessionLogsOut() {
        login("demo", "demo1234");
        device.start(Tv_Home.class);
        // Resetting the backend drops the login, so the next play request fails its session check.
        // The app should then toast, log out and return to MainActivity.
        backend.reset(); // the server forgets the session
        device.item("ListCatFR", 0);
        assertEquals("Session Fail ,Please Login Again", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof MainActivity);
        assertTrue(requested("user/logout/"));
    }

    /**
     * Digits collect in txtZapInfo. After 2000 ms the zap id 21 is looked up and shown with its
     * name, and after 1000 ms more the player switches to sp-1.
     */
    @Test
    public void zapByNumberThenByPreviousKey() {
        login("demo", "demo1234");
        device.item("ListCatTv", 0);
        device.key("2");
        device.key("1");
        assertEquals("21", text("txtZapInfo"));
        pass(2000);
        assertTrue(requested("tv/ch/get/zap/?mode=zapid&czap=21&"));
        assertEquals("21: Sport One", text("txtZapInfo"));
        pass(1000);
        assertPlaying("sp-1");

        // MEDIA_NEXT asks for the previous channel relative to 21, which gives 7, Channel 7 HD,
        // played after the same one-second wait.
        device.key("MEDIA_NEXT");
        assertTrue(requested("tv/ch/get/zap/?mode=prev&czap=21&"));
        assertEquals("7: Channel 7 HD", text("txtZapInfo"));
        pass(1000);
        assertPlaying("hd-ch7");
    }

    /**
     * Zap id 55 has no channel. The message replaces the zap text, and no play request is sent for
     * the "na" id.
     */
    @Test
    public void zapToAnUnknownNumberSaysNoChannel() {
        login("demo", "demo1234");
        device.item("ListCatTv", 0);
        device.key("5");
        device.key("5");
        pass(2000);
        pass(1000);
        assertEquals("No Channel Found for Zap ID 55", text("txtZapInfo"));
        assertFalse(requested("play_v3/?c=na"));
    }

    /**
     * A long press toggles a favourite. Restarting Tv_Home reloads the favourites row from the
     * backend, where a long press removes the entry again.
     */
    @Test
    public void favouriteFromATvHomeRowShowsInTheFavouritesRow() {
        login("demo", "demo1234");
        device.start(Tv_Home.class);
        device.longItem("ListCatFR", 1);
        assertEquals("Channel Added to Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("hd-ch7"), backend.favourites("demo", "tv"));

        device.start(Tv_Home.class);
        assertEquals(1, count("ListCatFV"));
        device.longItem("ListCatFV", 0);
        assertEquals("Channel Removed to Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), backend.favourites("demo", "tv"));
    }

    @Test
    public void tvHomeFavouriteHidesTheLoaderAndAFailedReplyReadsAsRemoved() {
        login("demo", "demo1234");
        device.start(Tv_Home.class);
        device.longItem("ListCatFR", 1);
        assertFalse(visible("loader"));
        // With the favourites request failing, the same long press shows the removal toast.
        backend.fail("tv/fav");
        device.longItem("ListCatFR", 1);
        assertEquals("Channel Removed to Favorites", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A favourite added from Home's row appears once the player moves to the next category, which
     * requests the fav category.
     */
    @Test
    public void favouriteFromTheHomeRowIsInThePlayersFavouritesWhereALongPressRemovesIt() {
        login("demo", "demo1234");
        device.longItem("ListCatTv", 3);
        assertEquals("Channel Added to Favorites", ShadowToast.getTextOfLatestToast());
        device.item("ListCatTv", 0);
        nextCategory();
        assertTrue(requested("tv/ch/get/cat/?catid=fav&"));
        assertEquals(1, count("galleryTvChannels"));
        device.longItem("galleryTvChannels", 0);
        assertEquals("Channel Removed to Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), backend.favourites("demo", "tv"));
    }

    /**
     * A long press in the player's channel gallery adds that channel and ends with the loader
     * hidden.
     */
    @Test
    public void longPressOnAPlayerChannelTogglesThatChannel() {
        login("demo", "demo1234");
        device.item("ListCatTv", 0);
        device.longItem("galleryTvChannels", 1);
        assertEquals("Channel Added to Favorites", ShadowToast.getTextOfLatestToast());
        assertFalse(visible("loader"));
        assertEquals(List.of("hd-ch7"), backend.favourites("demo", "tv"));
    }

    /**
     * heroFav toggles whichever channel the hero shows, here Channel 7 HD after tapping row item
     * 1.
     */
    @Test
    public void tvHomeHeroFavouriteButtonTogglesTheShownChannelInTheFavouritesRow() {
        login("demo", "demo1234");
        device.start(Tv_Home.class);
        device.item("ListCatTv", 1);
        assertEquals("Channel 7 HD", text("heroTitle"));
        device.tap("heroFav");
        assertEquals("Channel Added to Favorites", ShadowToast.getTextOfLatestToast());

        device.start(Tv_Home.class);
        assertEquals(1, count("ListCatFV"));
        device.item("ListCatTv", 1);
        device.tap("heroFav");
        assertEquals("Channel Removed to Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), backend.favourites("demo", "tv"));
    }

    /**
     * With the external player on but its package not installed, the app toasts and sends a market
     * link for that package.
     */
    @Test
    public void externalPlayerGetsTheClearUrlOrTheMarketLink() {
        login("demo", "demo1234");
        HomeActivity.extPlayerEnabled = true;
        device.start(Tv_Home.class);
        device.item("ListCatFR", 0);
        assertEquals("Please install MX Player", ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", lastOutside().getDataString());

        // Installing a package of that name through the package manager shadow makes the next tap
        // request the play URL and hand the clear stream URL to that package.
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        device.item("ListCatFR", 0);
        assertTrue(requested("tv/ch/play/?q=auto&c=hd-ch3&"));
        assertEquals("com.mxtech.videoplayer.ad", lastOutside().getPackage());
        assertEquals(StubBackend.BASE + "/media/tv/hd-ch3/isp1-auto/index.m3u8", lastOutside().getDataString());
    }

    /**
     * One second lets the grid fill before its items are counted and used.
     */
    @Test
    public void tvActivityGridPlaysAndTogglesFavourites() {
        login("demo", "demo1234");
        device.start(TvActivity.class);
        pass(1000);
        assertEquals(4, count("TVList"));
        device.longItem("TVList", 1);
        assertEquals("Channel Added to Favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("hd-ch7"), backend.favourites("demo", "tv"));
        device.item("TVList", 1);
        assertPlaying("hd-ch7");
    }

    /**
     * After a favourite toggle and a play sent to the external player, DPAD_DOWN must still land
     * focus on the grid.
     */
    @Test
    public void tvActivityDownReachesTheGridAfterAFavouriteAndAnExternalPlay() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV with its remote
        login("demo", "demo1234");
        HomeActivity.extPlayerEnabled = true;
        device.start(TvActivity.class);
        pass(1000);
        device.longItem("TVList", 1);
        device.item("TVList", 0);
        device.key("DPAD_DOWN");
        assertTrue(device.view("TVList").hasFocus());
    }

    /**
     * With no categories loaded, the arrow keys must neither close the screen nor fail.
     */
    @Test
    public void tvActivityWithoutCategoriesTakesTheArrowKeys() {
        login("demo", "demo1234");
        backend.fail("cats/get/tv/");
        device.start(TvActivity.class);
        device.key("DPAD_DOWN");
        device.key("DPAD_UP");
        assertTrue(device.top() instanceof TvActivity);
        assertEquals(0, count("listCatTV"));
    }

    /**
     * With both switches on, the play request carries rtmp=1, and the market link goes out because
     * no external player is installed.
     */
    @Test
    public void tvActivityRtmpRequestGoesToTheExternalPlayer() {
        login("demo", "demo1234");
        HomeActivity.extPlayerEnabled = true;
        HomeActivity.defaultPlayerEnabled = true;
        device.start(TvActivity.class);
        pass(1000);
        device.item("TVList", 0);
        assertTrue(requested("tv/ch/play/?q=auto&rtmp=1&c=hd-ch3&"));
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", lastOutside().getDataString());
    }

    /**
     * A private channel is added to favourites while private mode is on. With private mode back
     * off, picking it from the favourites row opens PinActivity and sends no play request.
     */
    @Test
    public void privateChannelAsksForThePinThenPlays() {
        login("demo", "demo1234");
        HomeActivity.privateMode = "yes";
        device.start(Tv_Home.class);
        device.longItem("ListCatXX", 0);
        HomeActivity.privateMode = "no";
        device.start(Tv_Home.class);
        device.item("ListCatFV", 0);
        assertTrue(device.top() instanceof PinActivity);
        assertFalse(requested("play_v3/?c=xxx-1"));

        // After PIN 1234 the player opens on hd-ch3. The private channel then plays from the
        // favourites category without another PIN.
        device.type("editText", "1234");
        device.tap("button2");
        assertPlaying("hd-ch3");
        nextCategory();
        device.item("galleryTvChannels", 0);
        assertPlaying("xxx-1");
    }

    // ------------------------------------------------------------------------------------------

    /** Selects the next category of the player's gallery (Popular, then Favorites); its channels load 600 ms later. */
    private void nextCategory() {
        // The selection index is read from the gallery itself, so this moves one step from
        // wherever the player's current category sits.
        Gallery categories = (Gallery) device.view("galleryTvCats");
        categories.setSelection(categories.getSelectedItemPosition() + 1);
        // One second of device time runs past the 600 ms load delay, and pass also settles the
        // app.
        pass(1000);
    }

    /** The lite account (no private package) with its PIN entered in the settings, watching Channel 3 HD. */
    private void liteWithThePinOnChannel3() {
        // The lite account enters PIN 0000 through the settings VIP button before watching Channel
        // 3 HD.
        login("lite", "lite1234");
        drawer(com.uplay.v3.R.id.nav_setting);
        device.tap("btnVip");
        device.type("editText", "0000");
        device.tap("button2");
        device.back();
        device.item("ListCatTv", 0);
        assertPlaying("hd-ch3");
    }

    /** The player as Home opens it on Channel 3 HD. */
    private static Intent playerIntent() {
        // LASTCHANNEL names the channel the player opens on.
        return new Intent(RuntimeEnvironment.getApplication(), TvExoPlayerActivityNative.class).putExtra("LASTCHANNEL", "hd-ch3");
    }

    /** Waits for the app's background requests to end, leaving their results queued for the screen. */
    private static void awaitBackground() throws InterruptedException {
        // Polls every 20 ms until the AsyncTask pool has no running task and nothing queued.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            Thread.sleep(20);
        }
    }

    /** The player shows the channel's stream: ExoPlayer holds its decrypted URL and asks the stand-in for it. */
    private void assertPlaying(String channel) {
        // Checks the URI of the player's current media item first, then lets the app settle up to
        // 40 times until the stream path shows up among the backend's requests, since the player
        // fetches the stream off the main thread.
        assertTrue(device.top() instanceof TvExoPlayerActivityNative);
        String path = "/media/tv/" + channel + "/isp1-auto/index.m3u8";
        PlayerView view = (PlayerView) device.view("player_view2");
        assertEquals(StubBackend.BASE + path, view.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());
        for (int i = 0; i < 40 && !requested(path); i++) {
            device.settle();
        }
        assertTrue(requested(path));
    }
}
