/*
 * Shows a small message dialog whose text and buttons depend on the intent's "type" extra: a plain
 * message with only OK, or a reminder or goal notice that can jump to a channel. For reminder and
 * goal, the "msg" extra holds fields joined by "||", and the first field is the channel code. Back
 * and every button set up here clear HomeActivity.playbackStarted before closing. The channel
 * button also stores the code in HomeActivity.lastChannelCode and starts TvExoPlayerActivityNative
 * with it as LASTCHANNEL.
 */
package com.melvizo.tvapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.uplay.v3.R;

public class SaulDialogActivity extends Activity {
    TextView messageText;
    Button cancelButton;
    Button okButton;

    /**
     * Closing with Back resets playbackStarted just as every button handler does, so the shared
     * flag is cleared however the dialog is left.
     */
    @Override
    public void onBackPressed() {
        HomeActivity.playbackStarted=false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saul_dialog);
        messageText=findViewById(R.id.saulText);
        okButton=findViewById(R.id.btnOK);
        cancelButton=findViewById(R.id.btnCancel);
        // The three type checks are separate ifs and each calls equals on the extra, so the intent
        // must carry a "type" string. For an unmatched type, the buttons keep their layout
        // defaults and get no listeners.
        if(getIntent().getStringExtra("type").equals("privmsg")) {
            messageText.setText(getIntent().getStringExtra("msg"));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.playbackStarted=false;
                    finish();
                }
            });
            okButton.setVisibility(View.VISIBLE);
            // A plain message needs no choice, so only OK stays visible.
            cancelButton.setVisibility(View.GONE);
        }
        if(getIntent().getStringExtra("type").equals("reminder")) {
            // The message splits on a literal "||" (both pipes escaped for the regex); for example
            // "abc||Match starts" gives channel code "abc" and the text "Match starts", so at
            // least two fields are required.
            final String msgArr[]=getIntent().getStringExtra("msg").split("\\|\\|");
            final String channelCode=msgArr[0];
            String msg=msgArr[1];
            messageText.setText(msg);
            okButton.setText("Go to Channel");
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.playbackStarted=false;
                    HomeActivity.lastChannelCode=channelCode;
                    // Only the channel code is passed to the player; finish() runs after
                    // startActivity so the dialog does not stay underneath the player.
                    Intent playerIntent = new Intent(SaulDialogActivity.this.getApplicationContext(), TvExoPlayerActivityNative.class);
                    playerIntent.putExtra("LASTCHANNEL",HomeActivity.lastChannelCode);
                    startActivity(playerIntent);
                    finish();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.playbackStarted=false;
                    finish();
                }
            });
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }
        if(getIntent().getStringExtra("type").equals("goal")) {
            final String msgArr[]=getIntent().getStringExtra("msg").split("\\|\\|");
            final String channelCode=msgArr[0];
            // Unlike a reminder, a goal message shows its third field, so it needs at least three
            // "||"-separated parts; the second field is not read.
            String msg=msgArr[2];
            messageText.setText(msg);
            okButton.setText("Go to Channel");
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.playbackStarted=false;
                    HomeActivity.lastChannelCode=channelCode;
                    Intent playerIntent = new Intent(SaulDialogActivity.this.getApplicationContext(), TvExoPlayerActivityNative.class);
                    playerIntent.putExtra("LASTCHANNEL",HomeActivity.lastChannelCode);
                    startActivity(playerIntent);
                    finish();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeActivity.playbackStarted=false;
                    finish();
                }
            });
            okButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        }
    }
}
