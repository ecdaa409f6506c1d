package syrono.com.tulu;

import android.media.MediaPlayer;

import syrono.com.abframe.MainActivity;

/**
 * The app's one voice player (TheApplication.mMP): the player, the page that owns it, and the
 * list line playing (index -1 and file "none" when nothing plays).
 */
public class MyMediaPlayer {
    public MediaPlayer player;
    public MainActivity currAct;
    public String currPageId;
    /**
     * -1 and "none" together mean nothing plays; set both when playback stops.
     */
    public int currindex = -1;
    public String currFilename = "none";
}
