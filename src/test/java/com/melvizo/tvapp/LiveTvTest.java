package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;

public class LiveTvTest extends JobTestBase {

    @Test
    public void explore() {
        login("demo", "demo1234");
        device.start(Tv_Home.class);
        System.out.println(device.show());
        device.item("ListCatTv", 0);
        System.out.println(device.show());
        PlayerView pv = (PlayerView) device.view("player_view2");
        System.out.println("PLAYER " + pv.getPlayer());
        if (pv.getPlayer() != null) System.out.println("URI " + pv.getPlayer().getCurrentMediaItem().playbackProperties.uri);
        for (String r : backend.requests()) System.out.println("REQ " + r);
    }
}
