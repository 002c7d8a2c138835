/*
 * Holds one realized MIDI Player per pack entry id and a current player that play, pause, stop and
 * the volume act on. prepare, and play with an id, select a player and rewind the one before it.
 * play starts music only while sound is enabled. playerUpdate marks the current player finished at
 * end of media, and reset stops and closes every player.
 */
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// The music: a MIDI player per loaded pack entry, with the volume and sound on/off of the options.
// Where the machine plays no sound, the calls fail quietly and the media time stands still.
public final class SoundPlayer implements PlayerListener {
    /**
     * Keyed by Integer id, so loading an id that is already present is skipped.
     */
    private Hashtable players = new Hashtable();
    private Player player = null;
    /**
     * Until setSoundEnabled(true), play does nothing and no music starts.
     */
    private boolean enabled = false;
    /**
     * Passed to VolumeControl.setLevel, whose scale is 0-100.
     */
    private int volume = 50;
    private boolean finished = false;

    public final void reset() {
        stop();
        for (java.util.Enumeration e = this.players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        this.players.clear();
        this.player = null;
    }

    public final void load(int id) {
        // A failed load is printed and leaves no entry, so a later load of the same id tries
        // again.
        if (this.players.get(new Integer(id)) == null) {
            try {
                Player p = Manager.createPlayer(AssetCache.openEntry(id), "audio/midi");
                this.players.put(new Integer(id), p);
                // Listening starts before realize, so the player's events reach playerUpdate.
                p.addPlayerListener(this);
                p.realize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void loadAll(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            load(ids[i]);
        }
    }

    public final void prepare(int id) {
        // The previous player is rewound before the new one becomes current.
        stop();
        this.player = (Player) this.players.get(new Integer(id));
        try {
            if (this.player != null) {
                this.player.prefetch();
                applyVolume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // from the top
    public final void start() {
        stop();
        // stop rewinds to 0, and the music then plays once.
        play(1);
    }

    // from where it was paused
    public final void play(int id, int loops) {
        // Compared by identity: if the id's player is already current, it keeps its media time and
        // resumes.
        if (this.players.get(new Integer(id)) != this.player) {
            prepare(id);
        }
        play(loops);
    }

    private void play(int loops) {
        // Cleared first, so an end of media from an earlier play is not reported again.
        this.finished = false;
        if (this.enabled && this.player != null) {
            try {
                this.player.setLoopCount(loops);
                applyVolume();
                this.player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void pause() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        pause();
        try {
            if (this.player != null) {
                // A stop is a pause plus a rewind to the start.
                this.player.setMediaTime(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    // microseconds
    public final long getMediaTime() {
        return this.player != null ? this.player.getMediaTime() : 0L;
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        applyVolume();
    }

    public final void setSoundEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Turning sound off keeps the position; turning it on again does not restart the music
            // until a play.
            pause();
        }
    }

    private void applyVolume() {
        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume);
            }
        }
    }

    public final void playerUpdate(Player p, String event, Object eventData) {
        // Events from players other than the current one are ignored.
        if (p == this.player && PlayerListener.END_OF_MEDIA.equals(event)) {
            this.finished = true;
        }
    }
}
