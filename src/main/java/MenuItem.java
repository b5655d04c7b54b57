import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A music track or sound effect from the jar (a MIDI file), played through MMAPI. Where no
 * player can be made or started, as without an audio device, it stays silent.
 */
public final class MenuItem {
    private byte[] data;
    private Player player;

    public MenuItem(byte[] data) {
        this.data = data;
    }

    /**
     * Plays from the beginning, loopCount times (-1 = until deactivated).
     */
    public final void activate(int loopCount) {
        try {
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                player.realize();
                player.prefetch();
            }
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
        }
    }

    public final void deactivate() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }
}
