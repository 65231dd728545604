/*
 * Shows the details screen for one TV series. It copies the series metadata from the launching
 * intent into fields and views, then calls the XML API on AsyncTasks for the favorite flag, the
 * resume point and each season's episodes; each task parses its reply in doInBackground and
 * updates views in onPostExecute on the UI thread. Layout branches on HomeActivity.deviceType:
 * tablets bind GridViews and phones bind HListViews, and only the matching pair is ever looked up.
 * Picking a season swaps the season picker for that season's episodes. Picking an episode, or
 * pressing the play button, goes through playEpisode, which opens either a built-in VOD player or
 * MX Player with a stream URL fetched from the API.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SerieDetails extends AppCompatActivity {


    /**
     * serieCode is part of every API request this screen sends (resume, favorite, episodes). It
     * and the other metadata fields are filled from intent extras in loadSerieDetails, and each
     * defaults to "na" when its extra is missing.
     */
    String serieCode;
    String serieName;
    String youtubeId;
    /**
     * poster is also used as the picture for every season when the season string is a plain count
     * (see setupSeasons).
     */
    String poster;
    String background;
    String audio;
    String subtitles;
    public ImageLoader imageLoader;
    /**
     * onCreate looks up only one view of each tablet/phone pair, chosen by
     * HomeActivity.deviceType, and the other stays null. Every use of these four views therefore
     * checks the same device type first.
     */
    GridView seasonGrid;
    HListView seasonListPhone;
    GridView episodeGrid;
    HListView episodeListPhone;
    /**
     * Holds the season picker. It is hidden while an episode list is showing, and the close button
     * shows it again.
     */
    LinearLayout seasonLayout;
    ImageView backgroundImage;
    ImageView closeButton;
    TextView titleView;
    TextView imdbView;
    TextView detailsView;
    TextView directorView;
    TextView castView;
    TextView descView;
    TextView audioView;

    TextView subsView;
    TextView seasonLabel;

    /**
     * Raw season descriptor from the intent. setupSeasons parses it either as a count or as a list
     * of entries separated by "@".
     */
    String seasons;
    /**
     * Mirrors the server's favorite flag for this series. loadFavoriteState sets it from the
     * reply, setFavoriteMode flips it after each request, and the toggles read it to choose "add"
     * or "rem".
     */
    Boolean isFavorite = false;
    Button playButton;

    /**
     * Filled from the first resume entry in loadResumeInfo's onPostExecute and read only when the
     * play button is clicked. That listener is attached in the same step, so these are always set
     * before they are used.
     */
    String resumeSerieCode;
    String resumeSeason;
    String resumeEpisode;
    String resumeEpisodeId;
    String resumeLastPosition;
    Button favButton;
    Button trailerButton;
    /**
     * Static reference to the live instance, assigned in onCreate so code outside this class can
     * reach this screen.
     */
    public static Activity currentActivity;

    // hides the session token when a request URL is logged
    private static String redactSession(String url) {
        // The pattern replaces everything after the key up to the next "&" or the end of the
        // string. For example, "?user_loggedsession=abc123" becomes "?user_loggedsession=***", and
        // "&user_loggedsession=abc&season=2" keeps its trailing "&season=2".
        return url.replaceAll("user_loggedsession=[^&]*", "user_loggedsession=***");
    }

    /**
     * Sends the logout request on the shared thread-pool executor and discards the reply. Nothing
     * in this screen waits for it to finish.
     */
    private void logout() {
        AsyncTask<Object, Object, Object> callLogout = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                String xmlUrl = getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + HomeActivity.sessionId;
                xmlClient.fetchXml(xmlUrl);
                Log.e("callLogout", redactSession(getResources().getString(R.string.api_url) + "user/logout/?user_loggedsession=" + HomeActivity.sessionId));
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        };
        callLogout.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Asks the API where the user stopped in this series and turns the play button into a play or
     * resume control. doInBackground fills resumeList, and onPostExecute reads it on the UI thread
     * only after the background step has returned.
     */
    private void loadResumeInfo() {
        final ArrayList<HashMap<String, String>> resumeList = new ArrayList<HashMap<String, String>>();
        new AsyncTask<Void, Void, Void>() {

            private void resumePlayback(View v) {
                // Audio, subtitles, resolutions and the mkv flag are passed as empty strings,
                // because only the resume fields are known here. playEpisode forwards the season,
                // episode, id and position to whichever player it chooses.
                String serieCode = resumeSerieCode;
                String serieName = getIntent().getExtras().getString("serie_name", "na");
                playEpisode(serieCode, serieName, "", "", "", resumeSeason, resumeEpisode, resumeEpisodeId, "", resumeLastPosition);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                XmlApiClient xmlClient = new XmlApiClient();
                String xmlUrl = getResources().getString(R.string.api_url) + "series/resume/?serie_code=" + serieCode + "&user_loggedsession=" + HomeActivity.sessionId;
                String xml = xmlClient.fetchXml(xmlUrl);
                Log.e("xmlurl", redactSession(xmlUrl));
                Log.e("XML", xml);

                Document doc = null;
                try {
                    doc = xmlClient.parseXml(xml);
                } catch (org.w3c.dom.DOMException e) {

                }


                // A reply that cannot be parsed is treated as an ended session.
                if (doc != null) {
                    // looping through all <resume> nodes
                    NodeList nodes = doc.getElementsByTagName("resume");
                    for (int i = 0; i < nodes.getLength(); i++) {

                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nodes.item(i);

                        // The series code comes from this screen, not from the reply.
                        map.put("serie_code", serieCode);
                        map.put("season", xmlClient.getValue(e, "season"));
                        map.put("episode", xmlClient.getValue(e, "episode"));
                        map.put("episode_id", xmlClient.getValue(e, "episode_id"));
                        map.put("last_position", xmlClient.getValue(e, "last_position"));

                        resumeList.add(map);
                    }
                } else {
                    // The else branch logs out, opens MainActivity, and closes this screen, the
                    // home screen and, when open, the series list.
                    logout();
                    Intent homePage = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(homePage);
                    finish();
                    HomeActivity.currentActivity.finish();
                    // Null when this screen was opened from home, reruns or search.
                    if (SeriesActivity.currentActivity != null) {
                        SeriesActivity.currentActivity.finish();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Without a resume entry (a failed request) the play button is left as it is.
                if (resumeList.isEmpty()) {
                    return;
                }
                // Only the first resume entry is used; any further entries in the reply are
                // ignored.
                resumeSerieCode = resumeList.get(0).get("serie_code");
                resumeSeason = resumeList.get(0).get("season");
                resumeEpisode = resumeList.get(0).get("episode");
                resumeEpisodeId = resumeList.get(0).get("episode_id");
                resumeLastPosition = resumeList.get(0).get("last_position");
                // Season "1", episode "1" at position "0" means nothing has been watched yet, so
                // the button reads as a plain play. Season "2", episode "4", position "0", for
                // example, still gets the resume label.
                if (resumeSeason.equals("1") && resumeEpisode.equals("1") && resumeLastPosition.equals("0")) {
                    playButton.setText(getString(R.string.play_button));
                } else {
                    playButton.setText(getString(R.string.play_resume_button));
                }
                playButton.setVisibility(View.VISIBLE);
                // The click listener is attached only here, so the play button does nothing until
                // a resume entry has arrived.
                playButton.setOnClickListener(v -> resumePlayback(v));
            }
        }.execute();
    }

    /**
     * Opens TrailerActivity with the series' YouTube id under the "movie_youtubeid" key, the same
     * extra openTrailer sends.
     */
    public void btnTrailerClick(View v) {
        Intent trailerPage = new Intent(this, TrailerActivity.class);
        trailerPage.putExtra("movie_youtubeid", youtubeId);
        startActivity(trailerPage);
    }


    /**
     * Reads whether this series is among the user's favorites, then sets isFavorite and the
     * favorite button label to match.
     */
    private void loadFavoriteState() {
        // A one-element array lets the anonymous task store a result that onPostExecute can read.
        final String[] isFav = new String[1];
        AsyncTask<Object, Object, Object> getSerieFavState = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();

                String xmlUrl = getResources().getString(R.string.api_url) + "user/fav/get/serie/?serie_code=" + serieCode + "&user_loggedsession=" + HomeActivity.sessionId;
                String xml = xmlClient.fetchXml(xmlUrl);
                // The value is set to "0" before parsing, so a reply that fails to parse, or has
                // no serie node, shows the "add" label.
                isFav[0] = "0";
                Log.e("XMLURL", redactSession(xmlUrl));
                Log.e("XML", xml);

                Document doc = null;
                try {
                    doc = xmlClient.parseXml(xml);
                } catch (org.w3c.dom.DOMException e) {

                }

                if (doc != null) {
                    // looping through all <serie> nodes
                    NodeList nodes = doc.getElementsByTagName("serie");
                    // If several serie nodes come back, the last one's isfav value is the one
                    // kept.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        isFav[0] = xmlClient.getValue(e, "isfav");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // Any value other than exactly "0" counts as a favorite.
                if (isFav[0].equals("0")) {
                    isFavorite = false;
                    favButton.setText(getResources().getString(R.string.addfav));
                } else {
                    isFavorite = true;
                    favButton.setText(getResources().getString(R.string.remfav));
                }
            }
        };
        getSerieFavState.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * Copies the series metadata from the launching intent into fields and views, starts the
     * favorite lookup, and sets up the trailer button. The views must already be found, which
     * onCreate does first. setupSeasons depends on the seasons and poster values set here.
     */
    private void loadSerieDetails() {
        serieCode = getIntent().getExtras().getString("serie_code", "na");
        serieName = getIntent().getExtras().getString("serie_name", "na");
        youtubeId = getIntent().getExtras().getString("serie_youtubeid", "na");
        String director = getIntent().getExtras().getString("serie_director", "na");
        String actors = getIntent().getExtras().getString("serie_actors", "na");
        String year = getIntent().getExtras().getString("serie_year", "na");
        getIntent().getExtras().getString("serie_studio", "na");
        String rating = getIntent().getExtras().getString("serie_rating", "na");
        poster = getIntent().getExtras().getString("serie_poster", "na");
        background = getIntent().getExtras().getString("serie_background", "na");
        String imdbRating = getIntent().getExtras().getString("serie_imdbrating", "na");
        String country = getIntent().getExtras().getString("serie_country", "na");
        audio = getIntent().getExtras().getString("serie_audio", "na");
        subtitles = getIntent().getExtras().getString("serie_subtitles", "na");
        String description = getIntent().getExtras().getString("serie_description", "na");
        getIntent().getExtras().getString("available_res", "na");
        seasons = getIntent().getExtras().getString("serie_seasons", "na");
        getIntent().getExtras().getString("serie_tags", "na");
        // The loader is created here, so every displayImage call on this screen must come after
        // this method.
        imageLoader = new ImageLoader(this);

        String serieBg = this.background;
        Log.e("background", serieBg);
        // Skips loading when the background is "na" (in any letter case) or empty, which leaves
        // the layout's own image in place.
        if (!serieBg.equalsIgnoreCase("na") && !serieBg.equals("")) {
            imageLoader.displayImage(serieBg, backgroundImage);
        }
        titleView.setText(serieName);
        imdbView.setText(imdbRating);
        // Joins the three values with " | ", so values a, b and c show as "a | b | c". A missing
        // extra appears as "na" in its slot.
        detailsView.setText(year + " | " + country + " | " + rating);
        directorView.setText(director);
        castView.setText(actors);

        descView.setText(description);
        audioView.setText(audio);
        subsView.setText(subtitles);
        // Runs asynchronously; the favorite button label changes only when the reply arrives.
        loadFavoriteState();

        // Only the exact value "NA" hides the trailer button; any other value gets a click handler
        // that opens the trailer screen.
        if (youtubeId.equals("NA")) {
            trailerButton.setVisibility(View.GONE);
        } else {
            trailerButton.setOnClickListener(v -> openTrailer(v));
        }
    }

    private void openTrailer(View v) {
        Intent trailerPage = new Intent(this, TrailerActivity.class);
        trailerPage.putExtra("movie_youtubeid", youtubeId);
        startActivity(trailerPage);
    }

    /**
     * Builds the season entries from the seasons string and binds them to the grid (tablet) or the
     * horizontal list (phone). A pick is routed to loadEpisodes.
     */
    private void setupSeasons() {

        final ArrayList<HashMap<String, String>> seasonList = new ArrayList<>();
        int count;
        String serieCode = this.serieCode;

        // The string has two formats. With a ";" it is a list of entries joined by "@", each one
        // "number;title;poster"; without a ";" it is a plain count. For example,
        // "1;First;a.jpg@2;;b.jpg" gives seasons 1 and 2, the second with an empty title.
        if (seasons.contains(";")) {
            String in = this.seasons;
            Log.e("season_full", in);

            String parts[];
            parts = seasons.split("@");
            count = parts.length;
            for (String seasonBit : parts) {
                Log.e("season_info", String.valueOf(seasonBit));
                // A limit of -1 keeps trailing empty fields, so "3;Finale;" still splits into
                // three parts with an empty poster. Each entry needs at least two ";" separators,
                // or reading index 1 or 2 fails.
                String inBit[] = String.valueOf(seasonBit).split(";", -1);
                HashMap<String, String> map = new HashMap<>();
                map.put("season_number", inBit[0]);
                map.put("season_title", inBit[1]);
                map.put("season_poster", inBit[2]);
                seasonList.add(map);
            }
        } else {
            // In this branch the string must be a decimal integer. For example, "3" yields entries
            // 1 to 3, titled "Season 1" to "Season 3", each with the series poster.
            count = Integer.parseInt(this.seasons);
            for (int i = 1; i <= count; i++) {
                HashMap<String, String> map = new HashMap<>();
                map.put("serie_code", serieCode);

                map.put("season_poster", poster);
                map.put("season_number", String.valueOf(i));
                map.put("season_title", "Season " + i);
                seasonList.add(map);
            }
        }
        Log.e("season_count", String.valueOf(count));

        SeasonListAdapter adapter = new SeasonListAdapter(getApplicationContext(), seasonList);
        // The click handler captures seasonList, so the clicked position indexes the same list the
        // adapter displays.
        if (HomeActivity.deviceType.equals("tablet")) {
            seasonGrid.setAdapter(adapter);
            seasonGrid.setOnItemClickListener((parent, view, position, id) -> onSeasonSelected(seasonList, parent, view, position, id));
        } else {
            seasonListPhone.setAdapter(adapter);
            seasonListPhone.setOnItemClickListener((parent, view, position, id) -> onSeasonSelectedPhone(seasonList, parent, view, position, id));
        }

        // The listener removes itself on its first call, so it runs once, after the first layout
        // pass. On tablets it then sets the season grid to two columns.
        backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = backgroundImage.getHeight();
                int width = backgroundImage.getWidth();
                int columnWidth = width / 7;
                if (HomeActivity.deviceType.equals("tablet")) {
                    seasonGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    seasonGrid.setNumColumns(2);
                }
            }
        });
    }

    /**
     * Loads the tapped season's episodes and hides the season picker. The episode list appears
     * when that request finishes.
     */
    private void onSeasonSelectedPhone(final ArrayList<HashMap<String, String>> seasonList, it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
        String selectedSeason = seasonList.get(position).get("season_number");
        loadEpisodes(selectedSeason);
        seasonLayout.setVisibility(View.GONE);
    }

    /**
     * Tablet counterpart of onSeasonSelectedPhone, using the framework AdapterView type that
     * GridView reports.
     */
    private void onSeasonSelected(final ArrayList<HashMap<String, String>> seasonList, AdapterView<?> parent, View view, int position, long id) {
        String selectedSeason = seasonList.get(position).get("season_number");
        loadEpisodes(selectedSeason);
        seasonLayout.setVisibility(View.GONE);
    }

    /**
     * Fetches one season's episodes and shows them in place of the season picker, with the close
     * button leading back. doInBackground fills the list and onPostExecute binds it to an adapter.
     * A reply that cannot be parsed leaves the list empty, so an empty list is shown.
     */
    private void loadEpisodes(String season) {
        seasonLabel.setText("Season " + season);
        final ArrayList<HashMap<String, String>> episodeList = new ArrayList<HashMap<String, String>>();
        // This final copy is captured by the task; both the request URL and every episode's play
        // call use it.
        final String finalSeason = season;
        new AsyncTask<Void, Void, Void>() {

            // Reads the clicked episode's fields from the same list the adapter shows and hands
            // them to playEpisode. The season comes from the captured value rather than from the
            // map.
            private void onEpisodeSelected(final ArrayList<HashMap<String, String>> episodeList, String finalSeason, AdapterView<?> parent, View view, int position, long id) {
                String serieCode = episodeList.get(position).get("serie_code");
                String serieName = getIntent().getExtras().getString("serie_name", "na");
                String epAudios = episodeList.get(position).get("ep_audios");
                String epSubtitles = episodeList.get(position).get("ep_subtitles");
                String availableRes = episodeList.get(position).get("available_res");
                String epSeason = finalSeason;
                String epNumber = episodeList.get(position).get("ep_number");
                String epId = episodeList.get(position).get("ep_id");
                String hasMkv = episodeList.get(position).get("has_mkv");
                String lastPos = episodeList.get(position).get("episode_lastposition");
                playEpisode(serieCode, serieName, epAudios, epSubtitles, availableRes, epSeason, epNumber, epId, hasMkv, lastPos);
            }

            // Reverses what onPostExecute showed: hides the episodes and the close button and
            // brings back the season picker.
            private void hideEpisodeGridTablet(View v) {
                episodeGrid.setVisibility(View.GONE);
                seasonLayout.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
            }

            // Phone counterpart of onEpisodeSelected for the HListView's AdapterView type; it
            // passes the same fields to playEpisode.
            private void onEpisodePhoneSelected(final ArrayList<HashMap<String, String>> episodeList, String finalSeason, it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
                String serieCode = episodeList.get(position).get("serie_code");
                String serieName = getIntent().getExtras().getString("serie_name", "na");
                String epAudios = episodeList.get(position).get("ep_audios");
                String epSubtitles = episodeList.get(position).get("ep_subtitles");
                String availableRes = episodeList.get(position).get("available_res");
                String epSeason = finalSeason;
                String epNumber = episodeList.get(position).get("ep_number");
                String epId = episodeList.get(position).get("ep_id");
                String hasMkv = episodeList.get(position).get("has_mkv");
                String lastPos = episodeList.get(position).get("episode_lastposition");
                playEpisode(serieCode, serieName, epAudios, epSubtitles, availableRes, epSeason, epNumber, epId, hasMkv, lastPos);
            }

            private void hideEpisodeListPhone(View v) {
                episodeListPhone.setVisibility(View.GONE);
                seasonLayout.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                XmlApiClient xmlClient = new XmlApiClient();
                // The season and session id are appended as given; for example, season "2" adds
                // "&season=2" before the session parameter.
                String xmlUrl = getResources().getString(R.string.api_url) + "series/get/episodes/?serie_code=" + serieCode + "&season=" + finalSeason + "&user_loggedsession=" + HomeActivity.sessionId;
                String xml = xmlClient.fetchXml(xmlUrl);
                Log.e("xmlurl", redactSession(xmlUrl));
                Log.e("XML", xml);

                Document doc = null;
                try {
                    doc = xmlClient.parseXml(xml);
                } catch (org.w3c.dom.DOMException e) {

                }


                if (doc != null) {
                    // looping through all <episode> nodes
                    NodeList nodes = doc.getElementsByTagName("episode");
                    for (int i = 0; i < nodes.getLength(); i++) {

                        HashMap<String, String> map = new HashMap<String, String>();
                        Element e = (Element) nodes.item(i);

                        // serie_code and selected_season come from this screen; the other keys are
                        // read from the episode element and are what the click handlers pass on.
                        map.put("serie_code", serieCode);
                        map.put("selected_season", finalSeason);
                        map.put("ep_id", xmlClient.getValue(e, "ep_id"));
                        map.put("ep_number", xmlClient.getValue(e, "ep_number"));
                        map.put("ep_title", xmlClient.getValue(e, "ep_title"));
                        map.put("ep_subtitles", xmlClient.getValue(e, "ep_subtitles"));
                        map.put("ep_audios", xmlClient.getValue(e, "ep_audios"));
                        map.put("ep_thumbnail", xmlClient.getValue(e, "ep_thumbnail"));
                        map.put("available_res", xmlClient.getValue(e, "available_res"));
                        map.put("episode_lastposition", xmlClient.getValue(e, "episode_lastposition"));
                        map.put("ep_duration", xmlClient.getValue(e, "ep_duration"));
                        map.put("has_mkv", xmlClient.getValue(e, "has_mkv"));

                        episodeList.add(map);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The adapter is built only here, after doInBackground has finished filling
                // episodeList.
                EpisodeListAdapter adapter = new EpisodeListAdapter(getApplicationContext(), episodeList);
                if (HomeActivity.deviceType.equals("tablet")) {
                    episodeGrid.setVisibility(View.VISIBLE);
                    episodeGrid.setAdapter(adapter);
                    episodeGrid.setOnItemClickListener((parent, view, position, id) -> onEpisodeSelected(episodeList, finalSeason, parent, view, position, id));
                    // Each season load replaces the close listener, so it always hides the most
                    // recently shown list.
                    closeButton.setOnClickListener(view -> hideEpisodeGridTablet(view));

                    // As in setupSeasons, the listener removes itself and runs once, after the
                    // next layout pass, then sets the episode grid to two columns.
                    backgroundImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            backgroundImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int height = backgroundImage.getHeight();
                            int width = backgroundImage.getWidth();
                            int columnWidth = width / 7;
                            episodeGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view,
                                                           int position, long id) {
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                            episodeGrid.setNumColumns(2);
                        }
                    });
                } else {
                    episodeListPhone.setVisibility(View.VISIBLE);
                    episodeListPhone.setAdapter(adapter);
                    episodeListPhone.setOnItemClickListener((parent, view, position, id) -> onEpisodePhoneSelected(episodeList, finalSeason, parent, view, position, id));
                    closeButton.setOnClickListener(view -> hideEpisodeListPhone(view));
                }
                // Shown on both device types; the two hide helpers set it back to GONE.
                closeButton.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets run full screen with no action bar, while phones are locked to portrait.
        if (HomeActivity.deviceType.equals("tablet")) {
            getSupportActionBar().hide();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Sets the default font from the font string resource before the layout is inflated, so
        // text views created by setContentView get it.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/" + getResources().getString((R.string.font)))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        setContentView(R.layout.activity_serie_details);

        currentActivity = this;
        seasonLayout = findViewById(R.id.gridLayout);
        final LinearLayout episodeLayout = findViewById(R.id.EpLayout);
        closeButton = findViewById(R.id.close);

        playButton = findViewById(R.id.btnPlay);

        backgroundImage = findViewById(R.id.imgBg);
        titleView = findViewById(R.id.txtMovieTitle);
        imdbView = findViewById(R.id.txtImdb);
        detailsView = findViewById(R.id.txtMovDet);
        directorView = findViewById(R.id.txtDirector);
        castView = findViewById(R.id.txtCast);
        descView = findViewById(R.id.txtDesc);
        audioView = findViewById(R.id.txtAudio);
        subsView = findViewById(R.id.txtSubs);
        seasonLabel = findViewById(R.id.textView7);

        favButton = findViewById(R.id.btnFav);
        trailerButton = findViewById(R.id.btnTrailer);

        // Only the season and episode views for the current device type are looked up; the others
        // remain null.
        if (HomeActivity.deviceType.equals("tablet")) {
            seasonGrid = findViewById(R.id.gridView);
            episodeGrid = findViewById(R.id.EpView);
        } else {
            seasonListPhone = findViewById(R.id.gridView_phone);
            episodeListPhone = findViewById(R.id.EpView_phone);
        }

        if (HomeActivity.deviceType.equals("tablet")) {
            seasonGrid.setOnFocusChangeListener((view, hasFocus) -> onSeasonFocusChange(view, hasFocus));
        } else {
            seasonListPhone.setOnFocusChangeListener((view, hasFocus) -> onSeasonPhoneFocusChange(view, hasFocus));
        }
        // Focus-driven highlighting of the episode list is set up only on tablets.
        if (HomeActivity.deviceType.equals("tablet")) {
            episodeGrid.setOnFocusChangeListener((view, hasFocus) -> onEpisodeFocusChange(view, hasFocus));
        }
        closeButton.setOnFocusChangeListener((view, hasFocus) -> onCloseFocusChange(view, hasFocus));

        favButton.setOnClickListener(v -> toggleFavorite(v));

        // The order matters. Views are already found, loadSerieDetails sets seasons and poster,
        // setupSeasons then reads them, and refreshPlayButton starts the resume lookup last.
        loadSerieDetails();
        setupSeasons();
        refreshPlayButton();

    }

    private void onEpisodeFocusChange(View view, boolean hasFocus) {
        // The highlight selector is drawn only while the grid has focus; otherwise a transparent
        // one is used.
        episodeGrid.setSelector(hasFocus ? R.drawable.selector : (R.color.transparent));
    }

    private void onCloseFocusChange(View view, boolean hasFocus) {
        // A yellow background marks the close button while it is focused.
        closeButton.setBackgroundResource(hasFocus ? (R.color.yellow) : (R.color.transparent));
    }

    private void onSeasonFocusChange(View view, boolean hasFocus) {
        seasonGrid.setSelector(hasFocus ? (R.drawable.selector) : (R.color.transparent));
    }

    private void onSeasonPhoneFocusChange(View view, boolean hasFocus) {
        seasonListPhone.setSelector(hasFocus ? (R.drawable.selector) : (R.color.transparent));
    }

    /**
     * Sends the opposite of the current state: "rem" when the series is a favorite, otherwise
     * "add".
     */
    private void toggleFavorite(View v) {
        String modeStr = isFavorite ? "rem" : "add";
        setFavoriteMode(modeStr);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (HomeActivity.deviceType.equals("tablet")) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                seasonGrid.setSelector(R.drawable.selector);
                seasonGrid.setFocusable(true);
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && seasonGrid.hasFocus()) {
                seasonGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
                seasonGrid.setFocusable(false);
                return super.onKeyDown(keyCode, event);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                seasonListPhone.setSelector(R.drawable.selector);
                seasonListPhone.setFocusable(true);
                return super.onKeyDown(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && seasonListPhone.hasFocus()) {
                seasonListPhone.setSelector(new ColorDrawable(Color.TRANSPARENT));
                seasonListPhone.setFocusable(false);
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Public entry point for reloading the resume state. Each call starts a new request and, on
     * success, attaches the play listener again.
     */
    public void refreshPlayButton() {
        loadResumeInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A session id shorter than three characters is taken as no session. The error screen is
        // started in a new task, and this screen itself keeps running.
        if (HomeActivity.sessionId.length() < 3) {
            Intent errorPage = new Intent(this, ErrorActivity.class);
            errorPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(errorPage);
        }
    }

    /**
     * Does the same as toggleFavorite. It is public and takes a View, the shape a layout click
     * handler needs.
     */
    public void btnFavClick(View v) {
        String modeStr = isFavorite ? "rem" : "add";
        setFavoriteMode(modeStr);
    }

    /**
     * Sends "add" or "rem" to the API, then flips isFavorite and the label when the task ends. The
     * reply is never read, so the flip happens whatever the server answered. modeStr is fixed when
     * the method is called, so each click sends the state read at that moment.
     */
    private void setFavoriteMode(String modeStr) {
        AsyncTask<Object, Object, Object> setSerieFav = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                String xmlUrl = getResources().getString(R.string.api_url) + "user/fav/set/serie/?serie_code=" + serieCode + "&mode=" + modeStr + "&user_loggedsession=" + HomeActivity.sessionId;
                xmlClient.fetchXml(xmlUrl);
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                if (isFavorite) {
                    isFavorite = false;
                    favButton.setText(getResources().getString(R.string.addfav));
                } else {
                    isFavorite = true;
                    favButton.setText(getResources().getString(R.string.remfav));
                }
            }
        };
        setSerieFav.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * HomeActivity.extPlayerEnabled chooses the path. The external path fetches a stream URL and
     * position from the API before opening MX Player. The built-in path passes ids and the known
     * position straight to a player activity.
     */
    public void playEpisode(String serieCode, String serieName, String epAudios, String epSubtitles, String availableRes, String season, String epNumber, String epId, String hasMkv, String lastPos) {
        if (HomeActivity.extPlayerEnabled) {
            requestPlayUrl(serieCode, "auto", serieName, season, epNumber, epId);
        } else {
            playVod(serieCode, serieName, epAudios, epSubtitles, availableRes, season, epNumber, epId, lastPos);
        }
    }

    private void playVod(String serieCode, String serieName, String epAudios, String epSubtitles, String availableRes, String season, String epNumber, String epId, String lastPos) {
        // classicPlayerEnabled selects VodPlayerClassic, otherwise VodPlayer2; both receive the
        // same extras.
        Intent playerActivity = new Intent(getApplicationContext(), HomeActivity.classicPlayerEnabled ? VodPlayerClassic.class : VodPlayer2.class);
        playerActivity.putExtra("TYPE", "serie");
        playerActivity.putExtra("CODE", serieCode);
        // SERVER is forwarded from the intent that opened this screen and is null when that intent
        // had none.
        playerActivity.putExtra("SERVER", getIntent().getStringExtra("SERVER"));
        playerActivity.putExtra("SEASON", season);
        playerActivity.putExtra("EPISODE", epNumber);
        playerActivity.putExtra("EPISODE_ID", epId);
        playerActivity.putExtra("LASTPOS_ID", lastPos);
        startActivity(playerActivity);
    }

    /**
     * Asks the API for the episode's stream URL, resume position and package flag. It then either
     * stops with a toast or opens MX Player. The request identifies the episode by episode_id
     * alone.
     */
    private void requestPlayUrl(String vodCode, String type, final String title, String season, final String episode, String episode_id) {
        // One-element arrays let the task store results that onPostExecute reads.
        final String[] playUrl = {""};
        final String[] lastPos = {""};
        final String[] hasPackage = {""};
        AsyncTask<Object, Object, Object> getVodPlayUrl = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                XmlApiClient xmlClient = new XmlApiClient();
                String xmlUrl = getResources().getString(R.string.api_url) + "vod/play/?user_loggedsession=" + HomeActivity.sessionId + "&vod_type=series&vod_content_id=" + episode_id;
                String xml = xmlClient.fetchXml(xmlUrl);
                Log.e("xmlurl", redactSession(xmlUrl));
                Log.e("XML", xml);

                Document doc = null;
                try {
                    doc = xmlClient.parseXml(xml);
                } catch (org.w3c.dom.DOMException e) {

                }


                if (doc != null) {
                    // looping through all <user> nodes
                    NodeList nodes = doc.getElementsByTagName("user");
                    // If several user nodes come back, the last one's has_package value is kept.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        hasPackage[0] = xmlClient.getValue(e, "has_package");
                    }
                }


                if (doc != null) {
                    // looping through all <movie> nodes
                    NodeList nodes = doc.getElementsByTagName("movie");
                    // url and lastpos come from the last movie node. Without one both stay empty,
                    // and the position then falls back to 0.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element e = (Element) nodes.item(i);
                        playUrl[0] = xmlClient.getValue(e, "url");
                        lastPos[0] = xmlClient.getValue(e, "lastpos");
                    }
                }
                return null;
            }

            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Log.e("url", playUrl[0]);
                String url = playUrl[0];
                // The position must be a whole number here, since the player expects an int; an
                // empty one, when no movie element came back, starts from 0.
                int resultLastposition = lastPos[0].isEmpty() ? 0 : Integer.valueOf(lastPos[0]);
                String resultHasPackage = hasPackage[0];
                // Only exactly "0" blocks playback; an empty value, which means no user node came
                // back, lets playback go ahead. finish() closes this details screen as well as
                // rejecting playback.
                if (resultHasPackage.equals("0")) {
                    Toast.makeText(getApplicationContext(), "You do not have a package for this content", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    playInMxPlayer(url, title, resultLastposition);
                }
            }
        };
        // Runs on the default serial executor, unlike the logout and favorite tasks, which use the
        // thread pool.
        getVodPlayUrl.execute();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, and that case
     * returns false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void playInMxPlayer(String url, final String title, int lastposition) {
        // When neither edition is installed, shows a toast and opens the store page of the free
        // edition instead of playing.
        if (!isPackageInstalled("com.mxtech.videoplayer.pro") && !isPackageInstalled("com.mxtech.videoplayer.ad")) {
            Toast.makeText(getApplicationContext(), "Please install MX Player", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.mxtech.videoplayer.ad")));
        } else {
            Intent mxPlayerIntent = new Intent(Intent.ACTION_VIEW);
            mxPlayerIntent.setDataAndType(Uri.parse(url), "*/mkv");

            // The pro edition is used whenever it is installed, and the free one only otherwise.
            // The activity class name differs between the two editions.
            if (!isPackageInstalled("com.mxtech.videoplayer.pro")) {
                mxPlayerIntent.setPackage("com.mxtech.videoplayer.ad");
                mxPlayerIntent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
            } else {
                mxPlayerIntent.setPackage("com.mxtech.videoplayer.pro");
                mxPlayerIntent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
            }
            // These extras give the player the title, the resume position from the API and two
            // flags; startActivityForResult uses request code 0.
            mxPlayerIntent.putExtra("secure_uri", true);
            mxPlayerIntent.putExtra("title", title);
            mxPlayerIntent.putExtra("position", lastposition);
            mxPlayerIntent.putExtra("return_result", true);
            startActivityForResult(mxPlayerIntent, 0);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        // A copy is made so the override does not change the base context's own configuration
        // object.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences prefs = this.getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        int defaultValue = 240;
        int densityDpi = prefs.getInt("screen_scale", defaultValue);
        configuration.densityDpi = densityDpi;
        applyOverrideConfiguration(configuration);
    }

}
