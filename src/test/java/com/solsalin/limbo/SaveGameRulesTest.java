/*
 * Checks SaveGameData through round trips of serialize and deserialize, through 16-byte arrays
 * written by hand in two older layouts, and through arrays that must be refused. It then checks
 * merge directly and through the activity's cloud conflict handler. The last test gives the
 * default display a set of modes and reads the mode id that the started game asks its window for.
 * Each test first calls Host.prepare, which resets the static game state and empties the obb
 * folder.
 */
package com.solsalin.limbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.Display;

import app.gameservices.SaveGameData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;

/** The rules under the save game: its wire formats, its merge, and the display mode choice. */
@RunWith(RobolectricTestRunner.class)
public class SaveGameRulesTest {
    /**
     * Narrows each int to its low byte, so values of 128 and up, such as 0x80, can be written as
     * unsigned (0x80 is stored as -128).
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    /**
     * Returns the save's text form, or null when deserialize reports the bytes unreadable; the
     * form lists last savepoint, savepoint reached, achievements, autoresume and DEMO or FULL,
     * with X for a value the save does not hold.
     */
    private static String read(byte[] data) {
        SaveGameData save = new SaveGameData();
        return save.deserialize(data) ? save.toString() : null;
    }

    @Test
    public void readsEachFormatAndRejectsCorruptData() {
        Host.prepare();
        SaveGameData save = new SaveGameData();
        save.setLastSavepoint(300);
        save.setSavepointReached(-2);
        // 0x80000001 overflows int to -2147483647, which is how it prints after the round trip;
        // the negative savepoint -2 also survives.
        save.setAchievements(0x80000001);
        save.setAutoresume(true);
        save.isDemo = false;
        SaveGameData back = new SaveGameData();
        assertTrue(back.deserialize(save.serialize()));
        assertEquals("(300 -2 -2147483647 true FULL)", back.toString());
        // A fresh save holds nothing, so each field comes back as X, and it is a demo because
        // isDemo was not cleared.
        assertEquals("(X X X X DEMO)", read(new SaveGameData().serialize()));
        // Format 2 (two-byte savepoints, end 122 at 14) is read as demo, even into a full save.
        assertTrue(back.deserialize(bytes(2, 1, 1, 44, 1, 0, 50, 1, 0, 0, 0, 7, 1, 0, 122, 0)));
        // The bytes 1,44 give 300 (1×256+44), 0,50 gives 50 and 0,0,0,7 gives 7; the -2 from the
        // earlier round trip is replaced.
        assertEquals("(300 50 7 false DEMO)", back.toString());
        // Format 1 (one-byte savepoints, end 122 at 12, 13..15 ignored) is read as full.
        assertEquals("(5 9 258 true FULL)", read(bytes(1, 1, 5, 1, 9, 1, 0, 0, 1, 2, 1, 1, 122, 9, 9, 9)));
        // Achievement bits 15 and 23 (middle bytes with the high bit set) survive every format.
        assertEquals("(5 9 8421377 true FULL)", read(bytes(1, 1, 5, 1, 9, 1, 0, 0x80, 0x80, 1, 1, 1, 122, 9, 9, 9)));
        // In format 2 the achievement bytes 0,0x80,0x80,1 also give 0x808001 = 8421377, and the
        // autoresume pair 1,0 reads as false.
        assertEquals("(300 50 8421377 false DEMO)", read(bytes(2, 1, 1, 44, 1, 0, 50, 1, 0, 0x80, 0x80, 1, 1, 0, 122, 0)));
        save.setAchievements(0x808001);
        assertTrue(save.verifySerialization(save.serialize()));

        // Refused: null, lengths 15 and 17 on either side of the 16 bytes each format here uses,
        // and each older format with its end byte at 121 instead of 122.
        assertNull(read(null));
        assertNull(read(new byte[15]));
        assertNull(read(new byte[17]));
        assertNull(read(bytes(1, 1, 5, 1, 9, 1, 0, 0, 1, 2, 1, 1, 121, 0, 0, 0)));
        assertNull(read(bytes(2, 1, 1, 44, 1, 0, 50, 1, 0, 0, 0, 7, 1, 0, 121, 0)));
        byte[] current = save.serialize();
        current[15] = 'V';
        assertNull(read(current));
        current[15] = 'W';
        // Even with byte 15 set to 'W', a format number of 4 is refused.
        current[0] = 4;
        assertNull(read(current));
    }

    @Test
    public void mergeRules() {
        Host.prepare();
        SaveGameData own = new SaveGameData();
        own.setLastSavepoint(4);
        own.setSavepointReached(9);
        own.setAchievements(0b0101);
        own.setAutoresume(false);
        SaveGameData external = new SaveGameData();
        external.setLastSavepoint(6);
        external.setSavepointReached(7);
        external.setAchievements(0b0011);
        external.setAutoresume(true);
        external.isDemo = false;
        SaveGameData none = new SaveGameData();
        SaveGameData fullNone = new SaveGameData();
        fullNone.isDemo = false;
        // External last savepoint wins, furthest savepoint, achievements OR'd; autoresume and
        // demo follow the newer side, falling back to the other when the newer has none.
        assertEquals("(6 9 7 false DEMO)", SaveGameData.merge(own, external, true).toString());
        // With false the second argument is the newer one, so autoresume true and FULL come from
        // external; the other fields ignore the flag: 6 from external over own's 4, max(9, 7) = 9,
        // and 0b0101 | 0b0011 = 7.
        assertEquals("(6 9 7 true FULL)", SaveGameData.merge(own, external, false).toString());
        // The empty save is newer but holds no autoresume, so external's true is used, while the
        // empty save's default demo flag gives DEMO; the next line swaps the arguments and the
        // flag with the same result.
        assertEquals("(6 7 3 true DEMO)", SaveGameData.merge(none, external, true).toString());
        assertEquals("(6 7 3 true DEMO)", SaveGameData.merge(external, none, false).toString());
        assertEquals("(X X X X FULL)", SaveGameData.merge(none, fullNone, false).toString());

        // The cloud conflict resolution merges the server copy with the conflicting one.
        LimboActivity game = Robolectric.buildActivity(LimboActivity.class).get();
        // The server copy is the first argument, and the result matches merge(own, external,
        // true), with own's autoresume and demo flag.
        assertEquals("(6 9 7 false DEMO)", read(game.mergeCloudData(own.serialize(), external.serialize())));
        // If either side cannot be read, whether sixteen zero bytes or null, no merged bytes come
        // back.
        assertNull(game.mergeCloudData(new byte[16], external.serialize()));
        assertNull(game.mergeCloudData(own.serialize(), null));
    }

    private static Display.Mode mode(int id, int width, int height, float rate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(width).setHeight(height).setRefreshRate(rate).build();
    }

    @Test
    public void prefersFastestMultipleOf60HzModeAtCurrentResolution() throws Exception {
        Application app = Host.prepare();
        Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        int w = current.getPhysicalWidth();
        int h = current.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(11, w, h, 60), mode(12, w, h, 90));
        // Of 60 and 90 Hz only 60 is a multiple of 60, and the window's preferredDisplayModeId
        // stays 0.
        assertEquals(0, Host.startGame(app).get().getWindow().getAttributes().preferredDisplayModeId);

        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(11, w, h, 60), mode(13, w, h, 180),
                mode(14, w, h, 120), mode(15, w, h, 200), mode(16, h, w, 240));
        // 240 Hz has width and height swapped and 200 is not a multiple of 60, so of 60, 120 and
        // 180 the fastest is picked: 180, with id 13.
        assertEquals(13, Host.startGame(app).get().getWindow().getAttributes().preferredDisplayModeId);
    }
}
