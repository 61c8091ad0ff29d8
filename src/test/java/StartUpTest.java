/*
 * Boots the program, waits for state 2 and then state 4, and checks what loading left behind: a
 * string table that reaches index 1997, sprite module slot 4, the database records, the icon
 * sprite, four heroes, and a record store named RPG7_SEK790.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartUpTest {
    /** Logos (2), the tables (1), the staged loading (3), then the sound question (4). */
    @Test
    public void startUpLoadsEverythingAndAsksForSound() throws Exception {
        GameHarness.boot();
        GameHarness.waitState(2, 10000);
        // The long 30 s limit covers all the staged loading between the logos and the sound
        // question.
        GameHarness.waitState(4, 30000);
        String[] texts = (String[]) GameHarness.get("GameCanvas", "stringTable");
        assertNotNull(texts[1997]);
        assertNotNull(((Object[]) GameHarness.get("Sprite", "modules"))[4]);
        assertNotNull(GameHarness.get("GameCanvas", "dbRecords"));
        assertNotNull(GameHarness.get("GameCanvas", "iconSprite"));
        Object[] heroes = (Object[]) GameHarness.get("GameCanvas", "heroes");
        assertEquals(4, heroes.length);
        String[] stores = RecordStore.listRecordStores();
        assertTrue(stores != null && java.util.Arrays.asList(stores).contains("RPG7_SEK790"));
    }
}
