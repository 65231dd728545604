/*
 * Puts the current session id on screen as a full-screen, non-focusable system overlay for as long
 * as the service runs. onCreate splits HomeActivity.sessionId into two lines and places the text
 * at a random padding offset; onDestroy removes both added views.
 */
package com.melvizo.tvapp;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

public class OverlayService extends Service {

    LinearLayout overlayLayout = null;
    TextView sessionText = null;

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        overlayLayout = new LinearLayout(this);
        Random rnd = new Random();
        // nextInt(500) gives 0 to 499, so each offset is 1 to 500 pixels, used below as left and
        // top padding to put the text at a random spot.
        int x = rnd.nextInt(500) + 1;
        int y = rnd.nextInt(500) + 1;

        String sessionId = HomeActivity.sessionId;
        // Integer halving puts the extra character in the second line: a 9-character id gives 4
        // characters, then 5.
        String firstLine = sessionId.substring(0, sessionId.length()/2);
        String secondLine = sessionId.substring(sessionId.length()/2, sessionId.length());

        sessionText = new TextView(this);
        sessionText.setText(firstLine+System.getProperty("line.separator")+secondLine);
        sessionText.setTextColor(Color.WHITE);
        sessionText.setPadding(x, y, 10, 10);
        sessionText.setTextSize(20);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        wm.addView(overlayLayout, params);
        wm.addView(sessionText, params);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayLayout != null) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            wm.removeView(overlayLayout);
            wm.removeView(sessionText);
        }
    }

}
