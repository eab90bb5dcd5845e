/*
 * Caches up to 24 realized and prefetched media players, each keyed by a sound id and built from a
 * byte slice of the sound banks held by the GameCanvas. loadPlayer finds the slice's offset, size
 * and bank index in the canvas's offset table, copies those bytes into a stream and creates the
 * player. It registers this object as listener, stores the player in a slot and applies the canvas
 * volume. playLooped loads on demand and then loops; stop and stopAll only halt started players,
 * while releaseById and releaseAll close players and free their slots.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

class SoundManager implements PlayerListener {

    GameCanvas bank;
    int activeId,
            lastId;
    /**
     * A null entry is a free slot; lookups take the first slot whose id matches.
     */
    PlayerSlot[] slots = new PlayerSlot[24];

    SoundManager(GameCanvas bank) {
        this.bank = bank;
    }

    void releaseAll() {
        int i;
        lastId = activeId = -1;
        for (i = 0; i < 24; i++) {
            if (slots[i] != null) {
                // One try covers every step, so if a call throws, that slot's remaining steps are
                // skipped and it stays occupied while the loop moves on.
                try {
                    slots[i].player.stop();
                    slots[i].player.removePlayerListener(this);
                    slots[i].player.deallocate();
                    slots[i].player.close();
                    slots[i].player = null;
                    slots[i].id = 0;
                    slots[i] = null;
                } catch (Exception | Error _ex) {
                }
            }
        }
    }

    /**
     * Frees every slot holding this id, not just the first.
     */
    void releaseById(int id) {
        for (int j = 0; j < 24; j++) {
            if (slots[j] != null && slots[j].id == id) {
                try {
                    slots[j].player.stop();
                    slots[j].player.removePlayerListener(this);
                    slots[j].player.deallocate();
                    slots[j].player.close();
                    slots[j].player = null;
                    slots[j].id = 0;
                    slots[j] = null;
                } catch (Exception | Error _ex) {
                }
            }
        }
    }

    Player loadPlayer(int id) {
        boolean midi = true;
        if (id > 283 && id <= 283) {
            midi = false;
        }
        // A cached player is returned before the bank is touched, so repeated loads reuse one
        // player.
        Player player = findPlayer(id);
        if (player != null) {
            return player;
        }
        try {
            // The bank data must be present before the offset table and bank arrays are read
            // below.
            bank.ensureLoaded(id);
            // low half of the second entry word points to the entry holding the bank index
            short bankEntry = (short) (bank.soundOffsets[id + 1] & 0xFFFF);
            // The high half of that entry holds the bank index.
            short bankIndex = (short) ((bank.soundOffsets[bankEntry] & 0xFFFF0000) >> 16);
            int offset = bank.soundOffsets[id];
            // Entry id holds the byte offset and the high half of entry id+1 the size; a word of
            // 0x01200005 gives size 0x0120 = 288 and points to entry 5.
            short size = (short) ((bank.soundOffsets[id + 1] & 0xFFFF0000) >> 16);
            
            byte buffer[] = new byte[size];
            for (int i = 0; i < size; i++) {
                buffer[i] = bank.soundBanks[bankIndex][i + offset];
            }
            ByteArrayInputStream in = new ByteArrayInputStream(buffer, 0, buffer.length);
            Player created;
            if (!midi) {
                created = Manager.createPlayer(in, "audio/amr");
            } else {
                created = Manager.createPlayer(in, "audio/midi");
            }
            created.addPlayerListener(this);
            // A player that fails to realize or prefetch is closed before rethrowing; the outer
            // catch then returns null.
            try {
                created.realize();
                created.prefetch();
            } catch (Exception e) {
                created.close();
                throw e;
            }
            // addSlot may evict the player in slot 0 to make room.
            addSlot(id, created);
            setVolume(id, bank.volume);
            in.close();
            bank.onSoundLoaded(id);
            return created;

        } catch (MediaException me) {
            return null;
        } catch (Exception e) {
            return null;
        } catch (Error err) {
            return null;
        }
    }

    void playLooped(int id) {
        Player player = findPlayer(id);
        if (player == null) {
            player = loadPlayer(id);
            if (player == null) {
                return;
            }
        }
        try {
            // A loop count of -1 repeats playback until stopped.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
        } catch (Error ex) {
        }
    }

    void stop(int id) {
        // An id of -1 means every cached sound.
        if (id == -1) {
            stopAll();
            return;
        }
        Player player = findPlayer(id);
        try {
            if (player != null) {
                stopPlayer(player);
            }
        } catch (Exception ex) {
        } catch (Error err) {
        }
    }

    void stopAll() {
        try {
            // stopPlayer absorbs MediaException; any other exception ends the loop for the slots
            // that remain.
            for (int i = 0; i < 24; i++) {
                if (slots[i] != null) {
                    stopPlayer(slots[i].player);
                }
            }
        } catch (Exception e) {
        } catch (Error err) {
        }
    }

    void addSlot(int id, Player player) {
        int i = 0;
        for (i = 0; i < 24; i++) {
            if (slots[i] == null) {
                slots[i] = new PlayerSlot(id, player);
                break;
            }
        }
        // i reaches 24 only when no free slot broke the loop, so the sound in slot 0 is released
        // and that slot reused.
        if (i == 24) {
            releaseById(slots[0].id);
            slots[0] = new PlayerSlot(id, player);
        }
    }

    Player findPlayer(int id) {
        Player player = null;
        for (int i = 0; i < 24; i++) {
            if (slots[i] != null && slots[i].id == id) {
                player = slots[i].player;
                break;
            }
        }
        return player;
    }

    public void playerUpdate(Player player, String s, Object obj) {
    }

    void stopPlayer(Player player) {
        try {
            // Players that are not started are left untouched.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (MediaException e) {
        }
    }

    void setVolume(int id, int level) {
        // Integer arithmetic: level 3 gives 300 / 5 = 60.
        int percent = level * 100 / 5; // scale level 0..5 to 0..100
        Player player = findPlayer(id);
        if (player != null) {
            VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
            volumecontrol.setLevel(percent);
        }
    }
}
