/*
 * Common contract for PelbevikExoPlayer and PelbevikMediaPlayer, which both take and return
 * positions in whole seconds and identify themselves through getId.
 */
package com.pelbevik.tv.moovitv.players;

import com.pelbevik.tv.moovitv.AudioLanguage;

import java.util.ArrayList;

public interface PelbevikPlayer {
    public void release();
    public void init();
    public void play(String url);
    public void stop();
    public void pause();
    public void resume();
    public void setPosition(int pos);
    public int getCurrentPosition();
    public void setVideoAspect(String aspect);
    public void setAudioPid(String id);
    public ArrayList<AudioLanguage> getAudioTracks();
    public String getId ();
}
