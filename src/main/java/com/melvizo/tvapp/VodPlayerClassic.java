/*
 * Runs a full-screen video-on-demand player driven by a remote control. loadStreamInfo asks the
 * API for an XML stream description and pulls each field out of it with regular expressions. It
 * then fills the overlay's labels and its audio, subtitle and quality lists, and hands the stream
 * URL to setVideoSource. Picking a list entry changes audioCode, resolution, langCode or subUrl,
 * saves the position in lastPosition and runs loadStreamInfo again, so onVideoPrepared resumes the
 * reloaded stream where the user was. The control overlay is hidden by the CountDownTimer held in
 * hideCountDown, which many key and list handlers cancel and rebuild. For series, next and
 * previous episodes are first checked with the server before their stream is requested.
 */
package com.melvizo.tvapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class VodPlayerClassic extends Activity {

    VideoViewCustom videoView;
    SubtitleView subtitleView;
    ListView audioList, subsList, qualityList;
    SeekBar seekBar;
    TextView qualityLabel, audioLabel, subsLabel, titleView,aspectLabel;
    TextView positionView;
    ImageButton prevEpisodeButton;
    LinearLayout audioLayout;

    ImageButton rewindButton;
    ImageButton playButton;
    ImageButton fastForwardButton;
    ImageButton nextEpisodeButton;
    RelativeLayout overlayLayout;
    /**
     * Sent as vod_sound in every stream request; "pref" until the user picks from audioList, whose
     * click handler stores the code at the same index in the server's audio list.
     */
    String audioCode ="pref";
    /**
     * Holds "na" until a subtitle choice is made. The subsList handler reads it to decide whether
     * a change must reload the stream: the srt and off branches reload only while it is still
     * "na".
     */
    String subUrl = "na";
    /**
     * resolution is sent as res in every stream request, starting at "pref". episodeNumber and
     * episodeId are replaced from the intent in onCreate for every type but vod; episodeNumber is
     * parsed as an integer by the episode navigation, and episodeId is sent as vod_content_id for
     * serie and series.
     */
    String langCode,resolution="pref", episodeNumber ="auto",episodeId= "auto";
    /**
     * The overlay's current auto-hide timer, whose finish calls hideOverlay. showOverlay,
     * resetHideTimer and onSeekBarKey each store a new instance here, and callers cancel the
     * stored one first where the old countdown must not also fire.
     */
    private CountDownTimer hideCountDown;
    /**
     * Position in milliseconds at which onVideoPrepared resumes the next source. While it is 0 the
     * server's lastpos value is taken; episode changes set it to 1 so that value is skipped and
     * playback starts at the beginning.
     */
    Integer lastPosition =0;
    ProgressBar bufferLoader;
    /**
     * Raw response of the latest stream request; doInBackground stores it and onPostExecute runs
     * every pattern against it.
     */
    String responseXml="";
    Timer hideTimer;
    /**
     * isPrepared turns false whenever setVideoSource sets a new source and true once that source
     * is prepared; pollPlayback keeps looping only while it is true. isPaused follows the play
     * button's toggle.
     */
    Boolean isPaused = false,isPrepared;
    /**
     * True between showOverlay or showOverlayPersistent and hideOverlay or dismissPanels; it
     * decides whether a running countdown has to be cancelled before a new one is built.
     */
    Boolean overlayVisible = false;
    /**
     * Row of the last audio choice, so txtAudioClick reopens the list with that row selected.
     */
    int audioIndex=0;

    /**
     * Shared by every parsing step of a stream response: the first missing field shows its toast
     * and finishes the screen, and later failures only find the flag set, so one bad response
     * produces one message instead of one per field.
     */
    public boolean sessionErrorShown=false;


    /**
     * Handles a click on the overlay with the same steps as handleBackAction and onBackPressed.
     * The lists are tested in quality, subtitle, audio order and the first open one found is
     * closed, with focus returned to its label; with no list open the overlay is dismissed; with
     * the overlay hidden the position is reported and the screen closes.
     */
    private void onOverlayClick(View v) {
        if(overlayLayout.getVisibility() == View.VISIBLE) {
            if (qualityList.getVisibility() == View.VISIBLE) {
                qualityList.setVisibility(View.GONE);
                qualityLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else if (subsList.getVisibility() == View.VISIBLE) {
                subsList.setVisibility(View.GONE);
                subsLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else if (audioList.getVisibility() == View.VISIBLE) {
                audioList.setVisibility(View.GONE);
                audioLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else {
                dismissPanels();
                return;
            }
            // The countdown cancelled above is replaced by a fresh 10 second one, so the overlay
            // stays while the user keeps navigating.
            resetHideTimer();

        } else {
            // Read before finish, so the server receives the position in milliseconds at the
            // moment of leaving.
            final String lastPos= String.valueOf(videoView.getCurrentPosition());

            if(hideTimer != null)
                hideTimer.cancel();

            // The report runs in its own task and finish does not wait for it.
            reportPosition(lastPos);

            finish();
        }
    }
    /**
     * The seek bar's key listener, set last in onCreate and so the one in effect. Every event,
     * press or release, restarts the countdown while the overlay is visible, with
     * HomeActivity.overlayDelay as both length and tick interval. Left and right jump 30000 ms
     * back or forward, e.g. 95000 ms becomes 125000 ms, and show the buffering spinner that the
     * progress listener hides again. Down moves focus to play, back runs handleBackAction, and
     * returning true keeps the seek bar's own arrow handling from running.
     */
    private boolean onSeekBarKey(View v, int keyCode, KeyEvent event) {
        if(overlayVisible)
        {
            hideCountDown.cancel();
            final int timer = HomeActivity.overlayDelay;
            hideCountDown = new CountDownTimer(timer, timer) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    hideOverlay();
                }
            };
            hideCountDown.start();
        }

        // Only the key press acts; its release would seek or go back a second time.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            bufferLoader.setVisibility(View.VISIBLE);
            videoView.seekTo(videoView.getCurrentPosition() - 30000);
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            bufferLoader.setVisibility(View.VISIBLE);
            videoView.seekTo(videoView.getCurrentPosition() + 30000);

        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            playButton.requestFocus();
        }

        if(keyCode == KeyEvent.KEYCODE_BACK)
            handleBackAction();
        return true;
    }

    /**
     * Any touch on the video shows the overlay and restarts its countdown; returning true consumes
     * the event.
     */
    private boolean onVideoTouch(View v, MotionEvent event) {
        showOverlay();
        return true;

    }
    /**
     * Runs once the source from setVideoSource is ready. The subtitle view gets the player before
     * playback starts, so timed subtitles follow its clock.
     */
    private void onVideoPrepared(MediaPlayer mediaPlayer) {

            Log.e("fu","addTimedTextSource preparing a");
            subtitleView.setPlayer(mediaPlayer);




        // The seek bar's max is the duration in milliseconds, so updateTimeDisplay can pass
        // getCurrentPosition straight to setProgress and onStopTrackingTouch can pass progress
        // straight to seekTo.
        seekBar.setMax(videoView.getDuration());

        final int finalTime = videoView.getDuration();
        // Set before pollPlayback starts, because that loop ends the first time it reads false.
        isPrepared = true;

        pollPlayback(finalTime);

        videoView.start();

        // A saved position above zero resumes playback there after an audio, subtitle or quality
        // reload; 0 plays from the start.
        if (lastPosition > 0)
            videoView.seekTo(lastPosition);
    }

    /**
     * Completed serie or series items move on through goNextEpisode, which checks the next episode
     * with the server first; every other type closes the player.
     */
    private void onVideoCompleted(MediaPlayer mp) {
        if (getIntent().getStringExtra("TYPE").equals("serie")||getIntent().getStringExtra("TYPE").equals("series"))
            goNextEpisode();
        else
            finish();
    }
    /**
     * Any playback error shows a toast and closes the screen. Returning true marks the error as
     * handled, so MediaPlayer does not also call the completion listener.
     */
    private boolean onVideoError(MediaPlayer mp, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Can't play this video", Toast.LENGTH_LONG).show();
        finish();
        return true;
    }

    /**
     * Called after checkNextEpisode has stored the confirmed id in episodeId. lastPosition of 1
     * keeps loadStreamInfo from applying the server's saved position, and episodeNumber rises by
     * one, e.g. "4" becomes "5", before the request is built.
     */
    private void startNextEpisode() {
        if(hideTimer != null)
            hideTimer.cancel();
        lastPosition = 1;
        episodeNumber =String.valueOf(Integer.valueOf(episodeNumber)+1);

        loadStreamInfo();
    }
    private void playStream(String url)
    {
        setVideoSource(url);
    }
    /**
     * Fetches the stream description for the current choices and applies it. doInBackground builds
     * the play URL from TYPE, the session id, the content or episode id, audioCode and resolution
     * and fetches it off the UI thread; onPostExecute then parses responseXml on the UI thread,
     * fills labels and the three lists, and finally starts the stream. Each later list choice
     * calls this again, so adapters and click listeners are rebuilt from the newest response every
     * time.
     */
    private void loadStreamInfo() {

        // One-element array so the local task class can write the response, since locals it
        // captures must be effectively final.
        final String[] result = new String[1];
        class LoadStreamTask extends AsyncTask<Void, Void, String> {



            @Override
            protected String doInBackground(Void... voids) {
                String url="";
                String codeId=getIntent().getStringExtra("CODE");
                // vod and vip send the CODE extra with vod_type movie or xxx; serie and series
                // both send episodeId with vod_type series. Any other type leaves url as the empty
                // string.
                switch (getIntent().getStringExtra("TYPE"))
                {
                    case "vod":
                        url=getResources().getString(R.string.api_url)+"vod/play/?user_loggedsession="+HomeActivity.sessionId+"&vod_type=movie&vod_content_id="+codeId+"&vod_sound="+audioCode+"&res="+resolution;
                        break;
                    case "vip":
                        url=getResources().getString(R.string.api_url)+"vod/play/?user_loggedsession="+HomeActivity.sessionId+"&vod_type=xxx&vod_content_id="+codeId+"&vod_sound="+audioCode+"&res="+resolution;
                        break;
                    case "serie":
                        url=getResources().getString(R.string.api_url)+"vod/play/?user_loggedsession="+HomeActivity.sessionId+"&vod_type=series&vod_content_id="+episodeId+"&vod_sound="+audioCode+"&res="+resolution;
                        break;
                    case "series":
                        url=getResources().getString(R.string.api_url)+"vod/play/?user_loggedsession="+HomeActivity.sessionId+"&vod_type=series&vod_content_id="+episodeId+"&vod_sound="+audioCode+"&res="+resolution;
                        break;
                }
                XmlApiClient apiClient = new XmlApiClient();
                result[0] = apiClient.fetchXml(url);
                Log.e("result","result---"+result[0]);
                // Kept in the field as well as returned, because onPostExecute parses responseXml
                // rather than its parameter.
                responseXml=result[0];
                return result[0];
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);


                // Every field below follows one pattern: find the first match, then call group(1)
                // inside try. When find fails, group throws IllegalStateException and the catch
                // handles the missing field. The lazy (.+?) stops at the first closing tag, and
                // because a dot does not match line breaks, a value spread over several lines
                // counts as missing.
                Pattern patternHasPackage= Pattern.compile("<has_package>(.+?)</has_package>");
                Matcher matcherHasPackage=patternHasPackage.matcher(responseXml);
                matcherHasPackage.find();
                try{
                    String hasPackage=matcherHasPackage.group(1);

                    // A has_package of 0 closes the screen; finish only schedules the close, so
                    // the remaining parsing steps still run on this response.
                    if(hasPackage.equals("0")){
                        Toast.makeText(getApplicationContext(),"You do not have a package for this content",Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
                catch(IllegalStateException e){
                    // A response without has_package is handled as a failed session: the server
                    // session is logged out, the movie or serie detail screen and the home screen
                    // are finished through their static references, and MainActivity is started.
                    // Only the first failure per flag does this.
                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Error Session Failed , Please You Login Again.", Toast.LENGTH_LONG).show();

                        logoutSession();

                        if (getIntent().getStringExtra("TYPE").equals("movie")) {
                            MovieDetails.activeInstance.finish();
                        } else if (getIntent().getStringExtra("TYPE").equals("serie")) {
                            SerieDetails.currentActivity.finish();
                        }

                        HomeActivity.currentActivity.finish();
                        VodPlayerClassic.this.finish();

                        Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent2);


                    }
                    sessionErrorShown=true;
                }

                //Get url
                Pattern patternUrl= Pattern.compile("<url>(.+?)</url>");
                Matcher matcherUrl=patternUrl.matcher(responseXml);
                matcherUrl.find();
                String url="";
                try {
                    url=matcherUrl.group(1);
                    // The XML escapes & as &amp;, so the query string separators are restored
                    // before the URL is parsed.
                    url=url.replace("&amp;","&");//Replace & char encode
                }
                catch (IllegalStateException e){
                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Video link Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    sessionErrorShown=true;
                }

                //Get Audio Status
                Pattern patternAStatus= Pattern.compile("<audio>(.+?)</audio>");
                Matcher matcherAStatus=patternAStatus.matcher(responseXml);
                matcherAStatus.find();

                try {
                    String audioStatus = matcherAStatus.group(1);
                    // A single audio code with no comma leaves nothing to switch to, so the audio
                    // label is hidden.
                    if (!audioStatus.contains(","))
                        audioLabel.setVisibility(View.GONE);
                }
                catch (IllegalStateException e){

                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Multiple Audio Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    sessionErrorShown=true;

                }
                //Get Selected Audio
                Pattern patternASelecetd= Pattern.compile("<audio_selected>(.+?)</audio_selected>");
                Matcher matcherASelected=patternASelecetd.matcher(responseXml);
                matcherASelected.find();

                try{
                    String audioStatus = matcherASelected.group(1);
                    audioLabel.setText("Audio: "+audioStatus);
                }
                catch(IllegalStateException e){

                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Selected Audio Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    sessionErrorShown=true;

                }

                //Get Selected Subs
                Pattern patternSubsSelecetd= Pattern.compile("<subs_selected>(.+?)</subs_selected>");
                Matcher matcherSubsSelected=patternSubsSelecetd.matcher(responseXml);
                matcherSubsSelected.find();
                try{
                    String subsStatus = matcherSubsSelected.group(1);
                    subsLabel.setText("Subs: "+subsStatus);
                }
                catch(IllegalStateException e){

                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Selected Subtitle Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    sessionErrorShown=true;
                }

                //Get Selected Resolution
                Pattern patternResSelecetd= Pattern.compile("<res_selected>(.+?)</res_selected>");
                Matcher matcherResSelected=patternResSelecetd.matcher(responseXml);
                matcherResSelected.find();
                try{
                    String resStatus = matcherResSelected.group(1);
                    qualityLabel.setText("Quality: "+resStatus);
                }
                catch (IllegalStateException e){

                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Selected Resolution Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    sessionErrorShown=true;
                }

                //Generate Available Audio List
                Pattern patternAT= Pattern.compile("<audio>(.+?)</audio>");
                // The audio field is read again to build the code list. audioCodeArray and
                // audioLanguageArray are matched by index, so with audio "en,es" and audio_full
                // "English,Spanish", row 1 of the list sends vod_sound=es.
                Matcher matcherAT=patternAT.matcher(responseXml);
                matcherAT.find();
                String availableAudio="";
                try {
                    availableAudio = matcherAT.group(1);
                }
                catch (IllegalStateException e){
                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Available Audio Code Error", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    sessionErrorShown=true;
                }
                // A missing field still yields one element, because splitting an empty string on a
                // comma returns an array holding one empty string.
                final String[] audioCodeArray = availableAudio.split(",");


                Pattern patternAL= Pattern.compile("<audio_full>(.+?)</audio_full>");
                Matcher matcherAL=patternAL.matcher(responseXml);
                matcherAL.find();

                String availableLang ="";
                try {
                    availableLang = matcherAL.group(1);
                }
                catch(IllegalStateException e){
                    // For vip content audio_full may be absent without a toast or finish, but the
                    // flag is still set, which silences later messages for this response.
                    if(!getIntent().getStringExtra("TYPE").equals("vip")) {
                        if(sessionErrorShown==false) {
                            Toast.makeText(getApplicationContext(), "Available Language Error", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                    sessionErrorShown=true;

                }
                final String[] audioLanguageArray = availableLang.split(",");
                List<HashMap<String,String>> listMap=new ArrayList<HashMap<String,String>>();
                for(int i=0;i<audioLanguageArray.length;i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("audiocode", audioLanguageArray[i]);
                    listMap.add(item);
                }
                String[] From=new String[]{"audiocode"};
                int[] To={R.id.item1};
                // SimpleAdapter binds each map's audiocode value to the item1 text view of the
                // grid_item layout, one row per language name.
                ListAdapter mAdapter = new SimpleAdapter(getApplicationContext(), listMap, R.layout.grid_item, From, To);
                audioList.setAdapter(mAdapter);

                // Closes the list, stores the matching code for vod_sound, saves the position so
                // the reload resumes there, and remembers the row for txtAudioClick before
                // loadStreamInfo requests the new stream.
                audioList.setOnItemClickListener((parent, view, position, id) -> {
                    audioList.setVisibility(View.GONE);
                    audioCode = audioCodeArray[position];
                    lastPosition = videoView.getCurrentPosition();
                    audioLabel.setText("Audio: "+audioLanguageArray[position]);
                    audioIndex =position;
                    audioLabel.requestFocus();
                    loadStreamInfo();
                });

                // Row 0 is always the Off entry, added before any server subtitles, so the list
                // has a row even for content without subtitles.
                final List<HashMap<String,String>> subtitleList=new ArrayList<HashMap<String,String>>();

                HashMap<String, String> offItem = new HashMap<String, String>();
                offItem.put("lang", "Off");
                offItem.put("langcode","none");
                offItem.put("subtype","off");
                offItem.put("suburl","off");

                subtitleList.add(offItem);

                //Check if content has Subtitle
                if(responseXml.contains("<sub>")) {


                    //Loop through subs
                    Pattern patternSUB = Pattern.compile("<subs>(.+?)</subs>");
                    // Only the first subs block is read; its sub entries are separated by the
                    // split that follows.
                    Matcher matcherSUB = patternSUB.matcher(responseXml);
                    matcherSUB.find();
                    String subArray = "";
                    try{
                    subArray = matcherSUB.group(1);

                }catch(IllegalStateException e){
                    if(sessionErrorShown==false){
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1103)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    sessionErrorShown=true;

                }

                    // Splitting on the opening tag leaves the text before the first entry in
                    // element 0, which the loop skips. Example: "<sub>A</sub><sub>B</sub>" splits
                    // into "", "A</sub>" and "B</sub>", giving two subtitle rows.
                    String[] subArray2 = subArray.split("<sub>");
                    for (int i = 1; i < subArray2.length; i++) {
                        //Get Lang
                        Pattern patternSL = Pattern.compile("<lang>(.+?)</lang>");
                        Matcher matcherSL = patternSL.matcher(subArray2[i]);
                        matcherSL.find();
                        String subLang="";
                        try {
                            subLang = matcherSL.group(1);
                        }
                        catch(IllegalStateException e){
                            if(sessionErrorShown==false){
                                Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1104)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            sessionErrorShown=true;
                        }
                        //Get Lang Code
                        Pattern patternSLC = Pattern.compile("<langcode>(.+?)</langcode>");
                        Matcher matcherSLC = patternSLC.matcher(subArray2[i]);
                        matcherSLC.find();
                        String subLangCode="";
                        try{
                        subLangCode = matcherSLC.group(1);
                        }catch(IllegalStateException e){
                            if(sessionErrorShown==false){
                                Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1105)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            sessionErrorShown=true;
                        }
                        //Get Sub type
                        Pattern patternSYT = Pattern.compile("<subtype>(.+?)</subtype>");
                        Matcher matcherSYT = patternSYT.matcher(subArray2[i]);
                        matcherSYT.find();
                        String subType="";
                        try {
                           subType = matcherSYT.group(1);
                        }
                        catch(IllegalStateException e){
                            if (sessionErrorShown==false){
                                Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1106)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            sessionErrorShown=true;
                        }
                        //Get Subtitle Url
                        Pattern patternSU = Pattern.compile("<url>(.+?)</url>");
                        // Matched against this entry's piece only, so it finds the subtitle file's
                        // url and not the stream url read earlier from the whole response.
                        Matcher matcherSU = patternSU.matcher(subArray2[i]);
                        matcherSU.find();
                        // This local shadows the subUrl field; the field changes only in the
                        // subsList click handler.
                        String subUrl="";
                        try {
                            subUrl = matcherSU.group(1);
                        }
                        catch(IllegalStateException e){
                            if(sessionErrorShown==false){
                                Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1107)", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            sessionErrorShown=true;
                        }
                        Log.e("sss",subArray2[i]);
                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("lang", subLang);
                        item.put("langcode", subLangCode);
                        item.put("subtype", subType);
                        item.put("suburl", subUrl);

                        subtitleList.add(item);

                    }

                }
                From=new String[]{"lang"};
                 To =new int[]{R.id.item1};
                mAdapter = new SimpleAdapter(getApplicationContext(),subtitleList, R.layout.grid_item, From, To);
                subsList.setAdapter(mAdapter);

                // burn clears subtitleView and reloads the stream from the current position. srt
                // loads the entry's file into subtitleView as SubRip. off either reloads or just
                // clears subtitleView, depending on subUrl.
                subsList.setOnItemClickListener((parent, view, position, id) -> {
                    subsList.setVisibility(View.GONE);
                    String subtype = subtitleList.get(position).get("subtype");
                    subsLabel.setText("Subs: "+ subtitleList.get(position).get("lang"));
                    subsLabel.requestFocus();
                    if (subtype.equals("burn"))
                    {
                        subtitleView.setSubtitleSource("off",null);
                        langCode = subtitleList.get(position).get("langcode");
                        subUrl=subtitleList.get(position).get("suburl");
                        lastPosition=videoView.getCurrentPosition();
                        loadStreamInfo();
                    }

                    if(subtype.equals("srt"))
                    {

                        // reload is decided before subUrl is overwritten: only a first choice,
                        // while subUrl still holds "na", reloads the stream; later srt choices
                        // just swap the file subtitleView shows.
                        boolean reload = subUrl.equals("na");
                        langCode = subtitleList.get(position).get("langcode");
                        subUrl=subtitleList.get(position).get("suburl");
                        subtitleView.setSubtitleSource(subUrl,"application/x-subrip");
                        if(reload) {
                            lastPosition = videoView.getCurrentPosition();
                            loadStreamInfo();
                        }
                    }

                    if(subtype.equals("off"))
                    {
                        // While subUrl is still "na", choosing Off sets langCode to none and
                        // subUrl to "off" from the Off row, then reloads; after that, Off only
                        // clears subtitleView.
                        if(subUrl.equals("na")) {
                            langCode = "none";
                            subUrl = subtitleList.get(position).get("suburl");
                            lastPosition = videoView.getCurrentPosition();
                            loadStreamInfo();
                        }else{
                            subtitleView.setSubtitleSource("off",null);

                        }

                    }
                });

                //Get Available Resolution List
                Pattern patternRS= Pattern.compile("<res>(.+?)</res>");
                Matcher matcherRS=patternRS.matcher(responseXml);
                matcherRS.find();
                String resSF ="";
                try{
                    resSF = matcherRS.group(1);
                }catch(IllegalStateException e){
                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1108)", Toast.LENGTH_SHORT).show();
                        finish();
                        sessionErrorShown=true;
                    }
                }
                // Example: res "1080,720" gives two rows, and picking row 1 sends res=720 on the
                // next request.
                final String[] resArray = resSF.split(",");
                final List<HashMap<String,String>> resVideoList=new ArrayList<HashMap<String,String>>();
                for(int i=0;i<resArray.length;i++) {
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("res", resArray[i]);
                    resVideoList.add(item);
                }
                 From=new String[]{"res"};
                 To =new int[]{R.id.item1};
                mAdapter = new SimpleAdapter(getApplicationContext(),resVideoList, R.layout.grid_item, From, To);
                qualityList.setAdapter(mAdapter);

                // The spinner is shown before the reload and is hidden again by the seek bar's
                // progress listener once playback moves.
                qualityList.setOnItemClickListener((parent, view, position, id) -> {
                    resolution = resArray[position];
                    lastPosition = videoView.getCurrentPosition();
                    qualityLabel.setText("Quality: "+resolution);
                    qualityList.setVisibility(View.GONE);
                    qualityLabel.requestFocus();
                    bufferLoader.setVisibility(View.VISIBLE);
                    loadStreamInfo();
                });

                //Get Title
                Pattern patternTitle= Pattern.compile("<title>(.+?)</title>");
                Matcher matcherTitle=patternTitle.matcher(responseXml);
                matcherTitle.find();
                String title="";
                try {
                    title = matcherTitle.group(1);
                }
                catch(IllegalStateException e){
                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1109)", Toast.LENGTH_SHORT).show();
                        finish();
                        sessionErrorShown=true;
                    }

                }
                titleView.setText(title);
                //Get last position

                Pattern patternLPos= Pattern.compile("<lastpos>(.+?)</lastpos>");
                Matcher matcherLPos=patternLPos.matcher(responseXml);
                matcherLPos.find();
                try {
                    String lPosition = matcherLPos.group(1);

                    // The server's saved position is taken only while lastPosition is 0, which is
                    // the case on the first load; reloads after a choice keep the player's
                    // position, and episode changes set 1 so this value is skipped.
                    if (lastPosition == 0 && (lPosition.equals(0)))
                        lastPosition = 0;
                    else if (lastPosition == 0 && !lPosition.equals(0)) {
                        lastPosition = Integer.parseInt(lPosition);
                    }
                } catch (IllegalStateException e) {
                    if(sessionErrorShown==false) {
                        Toast.makeText(getApplicationContext(), "Data cannot be loaded (ERR CODE 1112)", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    sessionErrorShown=true;
                }


                Log.e("furl",url);
                // Started last, once every label and list has been filled from this response.
                playStream(url);

            }


        }
        // A new task is made on each call, since an AsyncTask instance can run only once; execute
        // queues it on the serial executor, so overlapping calls run one after another.
        LoadStreamTask loadStreamTask = new LoadStreamTask();
        loadStreamTask.execute();
    }


    /**
     * Counterpart of startNextEpisode, called after checkPrevEpisode has stored the episode id:
     * episodeNumber drops by one, e.g. "5" becomes "4", and lastPosition of 1 keeps the server's
     * saved position from being applied.
     */
    private void playPrevEpisode() {
        if(hideTimer != null)
            hideTimer.cancel();
        lastPosition = 1;

        episodeNumber =String.valueOf(Integer.valueOf(episodeNumber)-1);
        loadStreamInfo();
    }
    /**
     * Points the video view at the new URL and marks it unprepared, which also ends the previous
     * stream's pollPlayback loop at its next check. Each setter replaces the earlier listener, so
     * setting them again per source does not stack them. TargetApi only silences lint's API level
     * check and adds no run-time guard.
     */
    @TargetApi(21)
    private void setVideoSource(String url)
    {

        videoView.setVideoURI(Uri.parse(url));
        isPrepared=false;

        videoView.setOnPreparedListener(mediaPlayer -> onVideoPrepared(mediaPlayer));

        videoView.setOnCompletionListener(mp -> onVideoCompleted(mp));

        videoView.setOnErrorListener((mp, what, extra) -> onVideoError(mp, what, extra));
    }

    /**
     * Back handling reached from the seek bar key listener and onKeyUp, with the same three cases
     * as onBackPressed: close the first open list found, else dismiss the overlay, else report the
     * position and close the screen.
     */
    private void handleBackAction() {
        if(overlayLayout.getVisibility() == View.VISIBLE) {
            if (qualityList.getVisibility() == View.VISIBLE) {
                qualityList.setVisibility(View.GONE);
                qualityLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else if (subsList.getVisibility() == View.VISIBLE) {
                subsList.setVisibility(View.GONE);
                subsLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else if (audioList.getVisibility() == View.VISIBLE) {
                audioList.setVisibility(View.GONE);
                audioLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else {
                dismissPanels();
                return;
            }
            resetHideTimer();
        } else {
            final String lastPos= String.valueOf(videoView.getCurrentPosition());

            if(hideTimer != null)
                hideTimer.cancel();

            reportPosition(lastPos);

            finish();
        }
    }

    /**
     * Sends the position to the listener endpoint that matches TYPE. Series reports also carry the
     * SEASON extra and the current episodeNumber. The response is only logged and nothing waits
     * for it, so the finish that follows is not delayed.
     */
    private void reportPosition(final String lastPos) {
        final String code = getIntent().getStringExtra("CODE");

            AsyncTask<Object, String, Object> notificationAsyncTask = new AsyncTask<Object, String, Object>() {


                @Override
                protected Object doInBackground(Object[] objects) {

                    XmlApiClient client = new XmlApiClient();
                    String url="";
                    if(getIntent().getStringExtra("TYPE").equals("vod"))
                    {
                        url = VodPlayerClassic.this.getResources().getString(R.string.api_url)+"vod/listener/?movie_code="+code+"&movie_lastposition="+lastPos+"&user_loggedsession="+HomeActivity.sessionId;
                    }

                    if(getIntent().getStringExtra("TYPE").equals("vip"))
                    {
                        url = VodPlayerClassic.this.getResources().getString(R.string.api_url)+"xxx/listener/?movie_code="+code+"&movie_lastposition="+lastPos+"&user_loggedsession="+HomeActivity.sessionId;
                    }

                    if(getIntent().getStringExtra("TYPE").equals("serie")||getIntent().getStringExtra("TYPE").equals("series"))
                    {
                        url = VodPlayerClassic.this.getResources().getString(R.string.api_url)+"series/listener/?serie_code="+code+"&serie_season="+getIntent().getStringExtra("SEASON")+"&serie_episode="+episodeNumber+"&episode_lastposition="+lastPos+"&user_loggedsession="+HomeActivity.sessionId;
                    }
                    Log.e("XML", client.fetchXml(url));
                    return null;
                }

                @Override
                protected void onPostExecute(Object s) {
                    super.onPostExecute(s);

                }
            };
            notificationAsyncTask.execute();

    }

    /**
     * Ends the server session for HomeActivity.sessionId. It runs on the thread pool executor, so
     * it is not queued behind tasks on the serial executor; the result is ignored.
     */
    private void logoutSession()
    {
        AsyncTask<Object, String, Object> notificationAsyncTask = new AsyncTask<Object, String, Object>() {


            @Override
            protected Object doInBackground(Object[] objects) {

                XmlApiClient client = new XmlApiClient();
                String url = VodPlayerClassic.this.getResources().getString(R.string.api_url)+"user/logout/?user_loggedsession="+ HomeActivity.sessionId;
                client.fetchXml(url);
                return null;
            }

            protected void onPostExecute(Object s) {
                super.onPostExecute(s);

            }
        };
        notificationAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }

    //Play next episode
    private void checkNextEpisode(final String episode)
    {
        // Slot 0 receives the ep_result text and slot 1 the ep_id of the check response; both stay
        // null when the request or parsing fails.
        final String[] episodeCheck = new String[2];
        AsyncTask<Object, String, Object> notificationAsyncTask = new AsyncTask<Object, String, Object>() {


            @Override
            protected Object doInBackground(Object[] objects) {

                XmlApiClient client = new XmlApiClient();
                Document document = null;
                String code = getIntent().getStringExtra("CODE");
                String url = VodPlayerClassic.this.getResources().getString(R.string.api_url)+"series/get/episodes/check/?serie_code="+code+"&season="+getIntent().getStringExtra("SEASON")+"&episode="+episode;
                Log.e("xmlurl",url);
                String xml = client.fetchXml(url);
                Log.e("xml",xml);
                Element elem;
                try {
                    // A DOMException leaves document null, so the loop is skipped and the answer
                    // stays null.
                    document = client.parseXml(xml);
                } catch (DOMException ignored) {

                }

                if (document != null) {
                    NodeList nodeList = document.getElementsByTagName("ep_valid");
                    // With several ep_valid elements the last one wins, as each pass overwrites
                    // both slots.
                    for( int i = 0; i< nodeList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        elem = (Element) nodeList.item(i);

                        episodeCheck[0] = client.getValue(elem, "ep_result");
                        episodeCheck[1] = client.getValue(elem, "ep_id");



                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object s) {
                super.onPostExecute(s);

                Log.e("pinresult",String.valueOf(episodeCheck[0]));
                // yes plays the episode just checked. Any other value besides no is passed back
                // into checkNextEpisode as the next episode to check, after episodeNumber is set
                // to the one just asked about and episodeId to the returned id.
                if("yes".equals(episodeCheck[0]))
                {
                    episodeId=episodeCheck[1];
                    startNextEpisode();
                }
                else if(episodeCheck[0] == null || episodeCheck[0].equals("no"))
                    finish(); // also a failed check, or one without an answer
                else
                {
                    episodeNumber=episode;
                    episodeId=episodeCheck[1];
                    checkNextEpisode(episodeCheck[0]);
                }


            }
        };
        notificationAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }


    /**
     * Same protocol as checkNextEpisode for the previous episode: yes runs playPrevEpisode, no or
     * a failed check closes the player, and any other ep_result is checked next, with
     * episodeNumber set to the episode just asked about.
     */
    private void checkPrevEpisode(final String episode)
    {
        final String[] episodeCheck = new String[2];
        AsyncTask<Object, String, Object> notificationAsyncTask = new AsyncTask<Object, String, Object>() {


            @Override
            protected Object doInBackground(Object[] objects) {

                XmlApiClient client = new XmlApiClient();
                Document document = null;
                String code = getIntent().getStringExtra("CODE");
                String url = VodPlayerClassic.this.getResources().getString(R.string.api_url)+"series/get/episodes/check/?serie_code="+code+"&season="+getIntent().getStringExtra("SEASON")+"&episode="+episode;
                Log.e("xmlurl",url);

                String xml = client.fetchXml(url);
                Element elem;
                try {
                    document = client.parseXml(xml);
                } catch (DOMException ignored) {

                }

                if (document != null) {

                    NodeList nodeList = document.getElementsByTagName("ep_valid");
                    for( int i = 0; i< nodeList.getLength(); i++) {
                        HashMap<String, String> map = new HashMap<>();
                        elem = (Element) nodeList.item(i);

                        episodeCheck[0] = client.getValue(elem, "ep_result");
                        episodeCheck[1] = client.getValue(elem, "ep_id");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object s) {
                super.onPostExecute(s);

                if("yes".equals(episodeCheck[0]))
                {
                    episodeId=episodeCheck[1];

                    playPrevEpisode();
                }
                else if(episodeCheck[0] == null || episodeCheck[0].equals("no"))
                    finish(); // also a failed check, or one without an answer
                else
                {
                    episodeNumber=episode;
                    episodeId=episodeCheck[1];
                    checkPrevEpisode(episodeCheck[0]);
                }

            }
        };
        notificationAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this);
    }
    /**
     * Called when the countdown finishes. It closes any open list, hides the overlay and restores
     * immersive full screen with both system bars hidden; showOverlayPersistent is the path that
     * lets them show again.
     */
    private void hideOverlay() {
        hideCountDown.cancel();
        if(qualityList.getVisibility() == View.VISIBLE)
            qualityList.setVisibility(View.GONE);
        if(subsList.getVisibility() == View.VISIBLE)
            subsList.setVisibility(View.GONE);
        if(audioList.getVisibility() == View.VISIBLE)
            audioList.setVisibility(View.GONE);

        overlayLayout.setVisibility(View.GONE);
        overlayVisible=false;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); //hide status bar
    }

    /**
     * Formats whole seconds as h:mm:ss, e.g. 3725 gives 1:02:05. Hours wrap at 24, so 90061
     * seconds prints as 1:01:01.
     */
    public static String formatTime(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = (seconds / (60 * 60)) % 24;
        return String.format("%d:%02d:%02d", h,m,s);
    }

    /**
     * Runs on the UI thread, posted by pollPlayback. The position in milliseconds is divided by
     * 1000 and truncated, so 125900 ms shows 0:02:05, while the raw value goes to the seek bar,
     * whose max uses the same unit.
     */
    private void updateTimeDisplay()
    {
        double x = videoView.getCurrentPosition();
        x=x/1000.0;
        String time= formatTime((long)x);
        positionView.setText(time);
        seekBar.setProgress(videoView.getCurrentPosition());
    }


    /**
     * Refreshes the clock and seek bar every 500 ms on a background thread. The view updates are
     * posted to the UI thread. The loop ends once the position reaches finalTime or isPrepared
     * turns false, which setVideoSource does before each new source, so each stream gets its own
     * polling loop, and onDestroy does when the screen closes.
     */
    private void pollPlayback(final int finalTime) {
        new Thread(() -> {
            do {
                positionView.post(() -> updateTimeDisplay());

                try {
                    // Sets the refresh rate of the clock; an interrupt only prints its trace and
                    // the loop continues.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (isPrepared && videoView.getCurrentPosition() < finalTime);

        }).start();
    }
    /**
     * Shows the controls with focus on play and starts a countdown of HomeActivity.overlayDelay
     * milliseconds whose finish calls hideOverlay; its onTick does nothing. A running countdown is
     * cancelled first only when overlayVisible says one exists.
     */
    public void showOverlay() {
        if (overlayVisible)
            hideCountDown.cancel();

        overlayLayout.setVisibility(View.VISIBLE);
        playButton.requestFocus();
        final int timer = HomeActivity.overlayDelay;
        hideCountDown = new CountDownTimer(timer, timer) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                hideOverlay();
            }
        };
        hideCountDown.start();
        overlayVisible = true;
    }
    /**
     * Used by the on-screen buttons. It restarts hiding through resetHideTimer's fixed 10 seconds
     * instead of overlayDelay, and drops the two hide flags so the status and navigation bars may
     * show while the user works the controls.
     */
    public void showOverlayPersistent() {

        if (overlayVisible)
            hideCountDown.cancel();

        overlayLayout.setVisibility(View.VISIBLE);
        playButton.requestFocus();
        resetHideTimer();
        overlayVisible = true;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    /**
     * Wraps the base context for Calligraphy's fonts, then overrides the density with the
     * screen_scale preference, 240 when unset, so dp-based sizes follow that value.
     * applyOverrideConfiguration has to run before the activity's resources are first used, which
     * is why it happens here.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        Configuration conf = new Configuration(newBase.getResources().getConfiguration());
        SharedPreferences shared = getSharedPreferences("ihdfiveUserInfo",MODE_PRIVATE);
        conf.densityDpi = shared.getInt("screen_scale",240);
        applyOverrideConfiguration(conf);
    }

    /**
     * Jumps 30000 ms forward; showing the persistent overlay first keeps it up across repeated
     * presses.
     */
    public void btnFfClick(View view) {
        showOverlayPersistent();
        videoView.seekTo(videoView.getCurrentPosition() + 30000);
    }

    /**
     * Jumps 30000 ms back, with the overlay kept up as in btnFfClick.
     */
    public void btnFrClick(View view) {
        showOverlayPersistent();
        videoView.seekTo(videoView.getCurrentPosition() - 30000);
    }

    /**
     * goNextEpisode does nothing for types other than serie and series.
     */
    public void btnNextClick(View view) {
        showOverlayPersistent();
        goNextEpisode();
    }

    /**
     * Toggles pause; the icon shows what the next press will do, play while paused and pause while
     * playing.
     */
    public void btnPlayClick(View view) {
        showOverlayPersistent();
        if(!isPaused)
        {
            isPaused = true;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
            videoView.pause();
        }
        else
        {
            isPaused = false;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            videoView.start();
        }
    }

    /**
     * goPrevEpisode does nothing on episode "1".
     */
    public void btnPrevClick(View view) {
        showOverlayPersistent();
        goPrevEpisode();
    }
    /**
     * System back handler with the same three cases as handleBackAction.
     */
    @Override
    public void onBackPressed() {
        if(overlayLayout.getVisibility() == View.VISIBLE) {
            if (qualityList.getVisibility() == View.VISIBLE) {
                qualityList.setVisibility(View.GONE);
                qualityLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else if (subsList.getVisibility() == View.VISIBLE) {
                subsList.setVisibility(View.GONE);
                subsLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else if (audioList.getVisibility() == View.VISIBLE) {
                audioList.setVisibility(View.GONE);
                audioLabel.requestFocus();
                if (hideCountDown != null)
                    hideCountDown.cancel();
            } else {
                dismissPanels();
                return;
            }
            resetHideTimer();
        } else {

            final String lastPos= String.valueOf(videoView.getCurrentPosition());

            if(hideTimer != null)
                hideTimer.cancel();
            reportPosition(lastPos);

            finish();
        }
    }
    /**
     * Sets up fonts, full screen, views and listeners, shows the overlay, takes the episode fields
     * from the intent and sends the first stream request. The episode fields must be set before
     * loadStreamInfo, since serie and series requests send episodeId.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // The default font is configured before setContentView inflates any text views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/"+getResources().getString(R.string.font))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        MelviZo uApp = (MelviZo) this.getApplication();
        uApp.init();

        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); //hide status bar

        setContentView(R.layout.activity_vod_player_classic);

        // permitAll lifts StrictMode's thread checks, including the check against network calls on
        // the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        videoView = findViewById(R.id.videoView);
        subtitleView = findViewById(R.id.subs_box);
        audioList=findViewById(R.id.listView2);
        subsList = findViewById(R.id.listView3);
        qualityList=findViewById(R.id.listView4);
        seekBar = findViewById(R.id.seekBar);
        qualityLabel = findViewById(R.id.textView5);
        audioLabel=findViewById(R.id.textView7);
        subsLabel = findViewById(R.id.textView10);
        titleView = findViewById(R.id.textView4);
        aspectLabel=findViewById(R.id.textView9);
        TextView durationView = findViewById(R.id.exo_duration);
        positionView = findViewById(R.id.exo_position);
        bufferLoader = findViewById(R.id.bufferLoader);
        audioLayout=findViewById(R.id.alayout);

        overlayLayout = findViewById(R.id.overlay);

        RelativeLayout b1 = findViewById(R.id.b1);
        RelativeLayout b2 = findViewById(R.id.b2);
        RelativeLayout b3 = findViewById(R.id.b3);
        RelativeLayout b4 = findViewById(R.id.b4);

        prevEpisodeButton = findViewById(R.id.imageButton1);
        rewindButton = findViewById(R.id.imageButton2);
        playButton = findViewById(R.id.imageButton3);
        fastForwardButton = findViewById(R.id.imageButton4);
        nextEpisodeButton = findViewById(R.id.imageButton5);

        overlayLayout.setOnClickListener(this::onOverlayClick);

        // tvr content hides the audio choice, and any intent with an ISRERUN extra hides it too,
        // whatever the type.
        if (getIntent().getStringExtra("TYPE").equals("tvr"))
            audioLayout.setVisibility(View.GONE);
        else
            audioLayout.setVisibility(View.VISIBLE);

        if (getIntent().getStringExtra("ISRERUN") != null)
            audioLayout.setVisibility(View.GONE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                videoView.seekTo(seekBar.getProgress());

            }
        });
        seekBar.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(overlayVisible)
                {
                    hideCountDown.cancel();
                    hideCountDown = new CountDownTimer(HomeActivity.overlayDelay, HomeActivity.overlayDelay) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }

                        @Override
                        public void onFinish() {
                            hideOverlay();
                        }
                    };
                    hideCountDown.start();
                }


                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
                    videoView.seekTo(videoView.getCurrentPosition() - 30000);

                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    videoView.seekTo(videoView.getCurrentPosition() + 30000);

                if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                    playButton.requestFocus();

                if(keyCode == KeyEvent.KEYCODE_BACK)
                    handleBackAction();
                return true;
            }

        });
        // Moving the selection inside an open list with the remote restarts the 10 second
        // countdown, so the overlay stays while the user browses. The same holds for the audio and
        // subtitle lists.
        qualityList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                hideCountDown.cancel();
                resetHideTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        audioList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                hideCountDown.cancel();
                resetHideTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        subsList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                hideCountDown.cancel();
                resetHideTimer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The focused button is drawn fully opaque and the others at half alpha, which shows where
        // the remote's focus is.
        prevEpisodeButton.setOnFocusChangeListener((view1, hasFocus) -> view1.setAlpha(hasFocus ? 1f : .5f));
        rewindButton.setOnFocusChangeListener((view12, hasFocus) -> view12.setAlpha(hasFocus ? 1f : .5f));
        playButton.setOnFocusChangeListener((view13, hasFocus) -> view13.setAlpha(hasFocus ? 1f : .5f));
        fastForwardButton.setOnFocusChangeListener((view14, hasFocus) -> view14.setAlpha(hasFocus ? 1f : .5f));
        nextEpisodeButton.setOnFocusChangeListener((view15, hasFocus) -> view15.setAlpha(hasFocus ? 1f : .5f));

        // Shown until the seek bar's progress first changes, which the listener set next treats as
        // playback having started.
        bufferLoader.setVisibility(View.VISIBLE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress change, including the updates from updateTimeDisplay, hides the
                // spinner, so it disappears once playback advances after a load or seek.
                bufferLoader.setVisibility(View.GONE);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                bufferLoader.setVisibility(View.VISIBLE);
                // Progress is a position in milliseconds because the max is the duration, so it
                // goes to seekTo unchanged.
                videoView.seekTo(seekBar.getProgress());

            }
        });
        seekBar.setOnKeyListener((v, keyCode, event) -> onSeekBarKey(v, keyCode, event));

        videoView.setOnTouchListener((view16, event) -> onVideoTouch(view16, event));

        // vod items have no episodes, so the previous and next buttons are hidden; every other
        // type shows them.
        if (getIntent().getStringExtra("TYPE").equals("vod")) {
            prevEpisodeButton.setVisibility(View.GONE);
            nextEpisodeButton.setVisibility(View.GONE);
        } else {
            prevEpisodeButton.setVisibility(View.VISIBLE);
            nextEpisodeButton.setVisibility(View.VISIBLE);
        }

        // Also creates the first hideCountDown, which the list selection listeners cancel without
        // a null check.
        showOverlay();

        // Every type but vod takes the starting episode number and id from the intent.
        if(!getIntent().getStringExtra("TYPE").equals("vod"))
        {
            episodeNumber=getIntent().getStringExtra("EPISODE");
            episodeId=getIntent().getStringExtra("EPISODE_ID");
        }



        loadStreamInfo();


    }

    @Override
    protected void onDestroy() {
        // Ends the pollPlayback loop and the hide countdown with the screen.
        isPrepared = false;
        if (hideCountDown != null)
            hideCountDown.cancel();
        super.onDestroy();
    }

    /**
     * Runs on key releases that reach the activity. Each one cancels the countdown and starts a
     * fresh 10 second one, so any key use keeps the overlay up. Back runs handleBackAction. Enter
     * and centre show a hidden overlay and consume the release; every other key is passed on to
     * super.onKeyDown with this release event.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {


        if (hideCountDown != null) {
            hideCountDown.cancel();
        }

        resetHideTimer();

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && prevEpisodeButton.hasFocus()) {
            hideCountDown.cancel();
            resetHideTimer();

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && rewindButton.hasFocus()) {
            hideCountDown.cancel();
            resetHideTimer();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && playButton.hasFocus()) {
            hideCountDown.cancel();
            resetHideTimer();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && fastForwardButton.hasFocus()) {
            hideCountDown.cancel();
            resetHideTimer();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && nextEpisodeButton.hasFocus()) {
            hideCountDown.cancel();
            resetHideTimer();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && aspectLabel.hasFocus()) {
            hideCountDown.cancel();
            resetHideTimer();

        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && qualityLabel.hasFocus()) {
            hideCountDown.cancel();
            resetHideTimer();
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            handleBackAction();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
        {
            hideCountDown.cancel();
            resetHideTimer();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            hideCountDown.cancel();
            resetHideTimer();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            hideCountDown.cancel();
            resetHideTimer();
        }

        // Enter or centre brings back a hidden overlay; returning true stops the release from
        // going further.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (overlayLayout.getVisibility() != View.VISIBLE)
                showOverlay();
            resetHideTimer();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts a new 10 second countdown that hides the overlay at the end; the one-second ticks
     * only log the time left. The timer it replaces is not cancelled here, so callers cancel
     * hideCountDown first when the old one must not also fire.
     */
    public void resetHideTimer() {
        hideCountDown = new CountDownTimer(10000,1000 ) {
            @Override
            public void onTick(long millisUntilFinished) {

                Log.e("Timer",String.valueOf(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                hideOverlay();
            }
        };
        hideCountDown.start();
    }


    /**
     * Same steps as hideOverlay, used when back or an overlay click finds no list open: cancel the
     * countdown, close any list, hide the overlay and hide the system bars again.
     */
    public void dismissPanels()
    {
        hideCountDown.cancel();
        if(qualityList.getVisibility() == View.VISIBLE)
            qualityList.setVisibility(View.GONE);
        if(subsList.getVisibility() == View.VISIBLE)
            subsList.setVisibility(View.GONE);
        if(audioList.getVisibility() == View.VISIBLE)
            audioList.setVisibility(View.GONE);

        overlayLayout.setVisibility(View.GONE);
        overlayVisible=false;
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); //hide status bar
    }
    /**
     * Cycles the label from Original to 16:9 to 4:3 to FIT and back to Original, then sizes the
     * video view from the screen size. All four checks read the old text, since setText comes
     * after them, so at most one of them matches.
     */
    public void txtAspectRatioClick(View view) {
        RelativeLayout videoWrapper = findViewById(R.id.videoWrapper);
        String aspectHuman = "";
        if (aspectLabel.getText().toString().equals("Aspect Ratio: Original")) {
            aspectHuman="Aspect Ratio: 16:9";

        }
        if (aspectLabel.getText().toString().equals("Aspect Ratio: 16:9")) {
            aspectHuman="Aspect Ratio: 4:3";
        }
        if (aspectLabel.getText().toString().equals("Aspect Ratio: 4:3")) {
            aspectHuman="Aspect Ratio: FIT";
        }
        if (aspectLabel.getText().toString().equals("Aspect Ratio: FIT")) {
            aspectHuman="Aspect Ratio: Original";
        }
        aspectLabel.setText(aspectHuman);

        double w=0,h=0;

        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);

        w=size.x;
        h=size.y;


        // Example on a 1920x1080 screen: 16:9 gives 1920x864, 4:3 gives 1536x1080, FIT gives
        // 1728x972, and Original keeps the full 1920x1080.
        switch(aspectHuman) {
            case ("Aspect Ratio: 16:9"):
                h = h * 0.8;
                break;
            case ("Aspect Ratio: 4:3"):
                w = w * 0.8;
                break;
            case ("Aspect Ratio: FIT"):
                h = h * 0.9;
                w = w * 0.9;
                break;
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) w,
                (int)h);

        // A value of -1 is RelativeLayout.TRUE, so the resized view is centred in its parent.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        videoView.setLayoutParams(layoutParams);
        videoView.invalidate();
    }


    /**
     * Toggles the audio list. Opening it closes the other two lists and selects the row of the
     * current audio choice.
     */
    public void txtAudioClick(View view) {
        if (audioList.getVisibility() == View.VISIBLE) {
            audioList.setVisibility(View.GONE);
        } else {
            subsList.setVisibility(View.GONE);
            qualityList.setVisibility(View.GONE);
            audioList.setVisibility(View.VISIBLE);
            audioList.setSelection(audioIndex);
            audioList.requestFocus();
        }
    }

    /**
     * Opens the quality list at row 0, not at the current resolution.
     */
    public void txtQualityClick(View view) {
        if (qualityList.getVisibility() == View.VISIBLE) {
            qualityList.setVisibility(View.GONE);
        } else {
            audioList.setVisibility(View.GONE);
            subsList.setVisibility(View.GONE);
            qualityList.setVisibility(View.VISIBLE);
            qualityList.setSelection(0);
            qualityList.requestFocus();
        }

    }

    /**
     * Unlike the audio and quality toggles, this one stops the countdown while the subtitle list
     * is open and restarts it when the list closes.
     */
    public void txtSubClick(View view) {
        if (subsList.getVisibility() == View.VISIBLE) {
            subsList.setVisibility(View.GONE);
            resetHideTimer();
        } else {
            audioList.setVisibility(View.GONE);
            qualityList.setVisibility(View.GONE);
            subsList.setVisibility(View.VISIBLE);
            subsList.setSelection(0);
            subsList.requestFocus();
            if (hideCountDown != null)
                hideCountDown.cancel();

        }
    }

    /**
     * For serie or series content, asks the server about episodeNumber plus one, e.g. episode 4
     * leads to a check of episode 5; other types do nothing. episodeNumber must hold a number
     * here, as Integer.valueOf throws on anything else.
     */
    public void goNextEpisode() {
        if(hideTimer != null)
            hideTimer.cancel();

        if(getIntent().getStringExtra("TYPE").equals("serie")||getIntent().getStringExtra("TYPE").equals("series"))
        {
            int epToCheck=Integer.valueOf(episodeNumber)+1;
            checkNextEpisode(String.valueOf(epToCheck));
        }

    }

    /**
     * Checks episodeNumber minus one, except on episode "1", where nothing happens, so the first
     * episode has no previous.
     */
    public void goPrevEpisode() {
        if(hideTimer != null)
            hideTimer.cancel();
        if((getIntent().getStringExtra("TYPE").equals("serie")||getIntent().getStringExtra("TYPE").equals("series")))
        {
            if(!episodeNumber.equals("1")) {
                int epToCheck = Integer.valueOf(episodeNumber) - 1;
                checkPrevEpisode(String.valueOf(epToCheck));
            }
        }
    }
}
