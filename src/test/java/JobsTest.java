import static org.junit.Assert.*;
import org.junit.Test;

public class JobsTest {
    @Test
    public void firstStartOffersTheLanguagesAndTheNextStartSkipsTheList() throws Exception {
        Player player = new Player();
        assertTrue(player.reaches(2, 400));
        assertArrayEquals(new int[] { 0, 1, 2, 3, 5 }, java.util.Arrays.copyOf(player.game.menuActions, 5));
        player.press(Player.DOWN);
        player.press(Player.FIRE);
        assertTrue(player.reaches(6, 100));
        assertEquals("VOULEZ-VOUS ACTIVER LE SON?", player.game.getString(0));

        Player again = new Player(player.store);
        assertTrue(again.reaches(6, 400));
        assertEquals("VOULEZ-VOUS ACTIVER LE SON?", again.game.getString(0));
    }
}
