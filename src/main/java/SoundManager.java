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
    PlayerSlot[] slots = new PlayerSlot[24];

    SoundManager(GameCanvas bank) {
        this.bank = bank;
    }

    void releaseAll() {
        int i;
        lastId = activeId = -1;
        for (i = 0; i < 24; i++) {
            if (slots[i] != null) {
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

    void releaseById(int i) {
        for (int j = 0; j < 24; j++) {
            if (slots[j] != null && slots[j].id == i) {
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

    Player loadPlayer(int iSoundNum) {
        boolean bLoadMidi = true;
        if (iSoundNum > 283 && iSoundNum <= 283) {
            bLoadMidi = false;
        }
        Player player = findPlayer(iSoundNum);
        if (player != null) {
            return player;
        }
        try {
            bank.ensureLoaded(iSoundNum);
            // low half of the second entry word points to the entry holding the bank index
            short bySoundBank = (short) ((bank.soundOffsets[iSoundNum + 1] & 0xFFFF) >> 0);
            short byIndex = (short) ((bank.soundOffsets[bySoundBank + 0] & 0xFFFF0000) >> 16);
            int byOffSet = (bank.soundOffsets[iSoundNum + 0] & 0xFFFFFFFF) >> 0;
            short bySoundSize = (short) ((bank.soundOffsets[iSoundNum + 1] & 0xFFFF0000) >> 16);
            
            byte byBuffer[] = new byte[bySoundSize];
            for (int i = 0; i < bySoundSize; i++) {
                byBuffer[i] = bank.soundBanks[byIndex][i + byOffSet];
            }
            int nLen = byBuffer.length;
            ByteArrayInputStream bais = new ByteArrayInputStream(byBuffer, 0, nLen);
            Player player2;
            if (!bLoadMidi) {
                player2 = Manager.createPlayer(bais, "audio/amr");
            } else {
                player2 = Manager.createPlayer(bais, "audio/midi");
            }
            player2.addPlayerListener(this);
            try {
                player2.realize();
                player2.prefetch();
            } catch (Exception e) {
                player2.close();
                throw e;
            }
            addSlot(iSoundNum, player2);
            setVolume(iSoundNum, bank.volume);
            bais.close();
            bank.onSoundLoaded(iSoundNum);
            return player2;

        } catch (MediaException me) {
            return null;
        } catch (Exception e) {
            return null;
        } catch (Error err) {
            return null;
        }
    }

    void playLooped(int idSound) {
        Player player = findPlayer(idSound);
        if (player == null) {
            player = loadPlayer(idSound);
            if (player == null) {
                return;
            }
        }
        try {
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
        } catch (Error ex) {
        }
    }

    void stop(int idSound) {
        if (idSound == -1) {
            stopAll();
            return;
        }
        Player player = findPlayer(idSound);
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
            for (int i = 0; i < 24; i++) {
                if (slots[i] != null) {
                    stopPlayer(slots[i].player);
                }
            }
        } catch (Exception e) {
        } catch (Error err) {
        }
    }

    void addSlot(int iSound, Player player) {
        int i = 0;
        for (i = 0; i < 24; i++) {
            if (slots[i] == null) {
                slots[i] = new PlayerSlot(iSound, player);
                break;
            }
        }
        if (i == 24) {
            releaseById(slots[0].id);
            slots[0] = new PlayerSlot(iSound, player);
        }
    }

    Player findPlayer(int iSound) {
        Player player = null;
        for (int i = 0; i < 24; i++) {
            if (slots[i] != null && slots[i].id == iSound) {
                player = slots[i].player;
                break;
            }
        }
        return player;
    }

    public void playerUpdate(Player player, String s, Object obj) {
    }

    void stopPlayer(Player obj) {
        try {
            if (obj.getState() == 400) {
                obj.stop();
            }
        } catch (MediaException meex) {
        }
    }

    void setVolume(int idSound, int lv) {
        int lvvolum = lv * 100 / 5; // scale level 0..5 to 0..100
        Player player = findPlayer(idSound);
        if (player != null) {
            VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
            volumecontrol.setLevel(lvvolum);
        }
    }
}
