import javax.microedition.media.Player;

// a sound id and its player
class PlayerSlot {
    int id;
    Player player;

    /**
     * Both values are kept as given, and neither is checked.
     */
    PlayerSlot(int id, Player player) {
        this.id = id;
        this.player = player;
    }
}
