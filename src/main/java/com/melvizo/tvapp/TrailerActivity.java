/*
 * Plays a trailer for the id passed as movie_youtubeid, full screen. onCreate checks the id,
 * fetchTrailerUrl asks the backend scraper endpoint for a download link on a background task, and
 * onPostExecute pulls out the link and calls playVideo, which starts a VideoViewCustom once it is
 * prepared. The activity finishes itself on "na" or "NA", when no link is found, at playback end
 * and on playback error.
 */
package com.melvizo.tvapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.uplay.v3.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrailerActivity extends Activity {

    VideoViewCustom videoView;
    ProgressBar loadingProgressBar;

    /**
     * Preparation is asynchronous, so onPrepared hides the spinner and starts playback only once
     * the stream is ready.
     */
    private void playVideo(String videoURL){
        videoView.setVideoURI(Uri.parse(videoURL));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onPrepared(MediaPlayer arg0) {
                loadingProgressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                finish();
                return true;
            }
        });
    }


    private void fetchTrailerUrl(String youtubeId){

        final String responseBuffer[]=new String[1];
        final String buffer[]=new String[1];
        class TrailerUrlTask extends AsyncTask<Void,Void,String>{
            @Override
            protected String doInBackground(Void... v) {
                String url=getResources().getString(R.string.backend_url)+"/backend/youtube_filescrape/result.php?type=Download&videoid="+youtubeId;
                Log.e("callurl",url);
                XmlApiClient client = new XmlApiClient();
                responseBuffer[0]=client.fetchXml(url);
                Log.e("result","result---"+responseBuffer[0]);
                buffer[0]=(responseBuffer[0]);
                return responseBuffer[0];
            }
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Takes the first <url> element from the response. Without one (a failed request
                // gives an empty response) the screen closes.
                Pattern pattern = Pattern.compile("<url>(.+?)</url>");
                // For "<url>a.mp4</url><url>b.mp4</url>" the lazy group stops at the first closing
                // tag and yields "a.mp4"; since . skips line breaks, a link split across lines is
                // not found.
                Matcher matcher = pattern.matcher(buffer[0]);
                if (!matcher.find()) {
                    finish();
                    return;
                }
                String videoURL= matcher.group(1);
                playVideo(videoURL);
            }
        }
        TrailerUrlTask task = new TrailerUrlTask();
        // execute uses AsyncTask's default serial executor, so this waits behind any other task
        // queued there.
        task.execute();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_trailer);

        videoView = findViewById(R.id.videoView);
        loadingProgressBar = findViewById(R.id.progressBar3);

        String youtubeId=getIntent().getStringExtra("movie_youtubeid");
        // "na" and "NA" mean there is no trailer, so the screen shows a toast and closes without
        // fetching.
        if(youtubeId.equals("na") || youtubeId.equals("NA")){
            Toast.makeText(TrailerActivity.this,"No Trailer",Toast.LENGTH_LONG).show();
            finish();
        }else {
            fetchTrailerUrl(youtubeId);
        }
    }

}
