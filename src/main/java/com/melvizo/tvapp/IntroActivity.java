/*
 * Plays a bundled intro video as a splash screen and then opens MainActivity. onCreate chooses
 * landscape or portrait from the screen's physical diagonal, applies any saved language and sizes
 * the video holder to cover the display at 16:9. It also records the screen density that the other
 * activities read in attachBaseContext. The video ending, a touch, or the D-pad centre or Enter
 * key each open MainActivity and finish this activity; Back is ignored.
 */
package com.melvizo.tvapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.uplay.v3.R;

import java.util.Locale;

public class IntroActivity extends Activity {

    /**
     * Computes the diagonal in inches from pixel size and dpi; for example, 1920x1080 at 160 dpi
     * gives sqrt(12² + 6.75²) ≈ 13.8 inches, above 6.75, so the result is true. Dpi readings over
     * 2000 are replaced by 120 before dividing.
     */
    private boolean isLargeScreen() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        display.getMetrics(dm);
        double x, y;

        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;

        if (xdpi > 2000) {
            xdpi = 120;
        }

        if (ydpi > 2000) {
            ydpi = 120;
        }

        x = Math.pow(dm.widthPixels / xdpi, 2);
        y = Math.pow(dm.heightPixels / ydpi, 2);

        double screenInches = Math.sqrt(x + y);

        if (screenInches > 6.75) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only a device reporting both the television and leanback-only features counts; leanback
     * alone is logged but does not decide the result.
     */
    private boolean isTelevision() {
        boolean isTelevisionDevice = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        boolean isLeanbackDevice = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean isLeanbackOnlyDevice = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY);

        Log.d("ScreenTV", "" + isTelevisionDevice);
        Log.d("ScreenLeanBack", "" + isLeanbackDevice);
        Log.d("ScreenLeanBackOnly", "" + isLeanbackOnlyDevice);

        if (isTelevisionDevice && isLeanbackOnlyDevice) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Left empty so Back cannot skip or leave the intro.
     */
    @Override
    public void onBackPressed() {
    }

    private void onVideoCompleted(MediaPlayer mp) {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    private boolean onVideoTouch(View v, MotionEvent event) {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
        // Returning false leaves the touch unconsumed, so the VideoView still receives it.
        return false;
    }

    private boolean saveScreenScale(){
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        display.getMetrics(dm);

        SharedPreferences sharedPref = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // TVs get a fixed 240 dpi; other devices store their own density. commit writes
        // synchronously, so the value is saved before MainActivity's attachBaseContext reads it.
        if (isTelevision()) {
            editor.putInt("screen_scale", 240);
        } else {
            int scale = dm.densityDpi;
            editor.putInt("screen_scale", scale);
        }

        editor.commit();

        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String os = getString(R.string.screen);

        if (isLargeScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_intro);

        /* apply the saved language */
        SharedPreferences langPref = getSharedPreferences("ihdfiveUserInfo", Context.MODE_PRIVATE);
        // "NOPE" marks that no language was saved, and then the system locale is left in place.
        String curLang = langPref.getString("languagesaved", "NOPE");
        if (!curLang.equals("NOPE")) {
            Locale locale = new Locale(curLang);
            Resources resources = getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = locale;
            resources.updateConfiguration(configuration, displayMetrics);
        }

        RelativeLayout videoHolder = findViewById(R.id.video_holder);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoHolder.getLayoutParams();

        float videoAspectRatio = (float)1920 / (float)1080;
        float screenAspectRatio = (float)size.x / (float)size.y;

        // A screen wider than 16:9 gets a full-width holder centred vertically; otherwise it gets
        // a full-height holder centred horizontally, so the video covers the screen and the
        // overflow is cropped. For example, on 1280x1024 the ratio 1.25 is below 1.78, the width
        // becomes 1024*1920/1080 = 1820 with integer division, and X = -(1820-1280)/2 = -270.
        if (videoAspectRatio < screenAspectRatio) {
            params.width = size.x;
            params.height = (size.x * 1080 / 1920);
            videoHolder.setX(0);
            videoHolder.setY(((params.height - size.y) / 2) * -1);
        } else {
            params.width = (size.y * 1920 / 1080);
            params.height = size.y;
            videoHolder.setX(((params.width - size.x) / 2) * -1);
            videoHolder.setY(0);
        }

        videoHolder.setLayoutParams(params);

        //Used for displaying video as splashscreen
        final VideoView video = findViewById(R.id.videoView);

        video.requestFocus();

        //start playback once the video is prepared
        video.setOnPreparedListener(m -> video.start());

        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro));

        video.requestFocus();

        //save the screen density for the other activities
        saveScreenScale();

        video.setOnCompletionListener(mp -> onVideoCompleted(mp));
        video.setOnTouchListener((v, event) -> onVideoTouch(v, event));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Enter and D-pad centre skip the intro; other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
