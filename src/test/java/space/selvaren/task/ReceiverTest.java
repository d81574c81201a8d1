/*
 * Feeds raw chunks to the receive event and checks which frames reach the save. A frame may span
 * chunks, text before a ^ is dropped, text ending in $ with no ^ before it is lost, and a new ^
 * throws away an unfinished frame.
 */
package space.selvaren.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import space.selvaren.Program;
import space.selvaren.event.DataReceivedEvent;

class ReceiverTest {
    @BeforeAll
    static void start() throws Exception {
        Program.start();
    }

    private static void receive(String chunk) {
        new DataReceivedEvent(ReceiverTest.class, chunk).call();
    }

    @Test
    void framesAreJoinedAndNoiseIsDropped() {
        receive("^main.split=");
        receive("1$");
        receive("noise^main.after=2$");
        receive("main.lost=3$^main.kept=4$");
        // main.x has no closing $ before the next ^, so only last is stored.
        receive("^main.x^main.last=5$");
        Map<String, Object> main = Program.saved();
        assertEquals("1", main.get("split"));
        assertEquals("2", main.get("after"));
        assertFalse(main.containsKey("lost"));
        assertEquals("4", main.get("kept"));
        assertEquals("5", main.get("last"));
        assertFalse(main.containsKey("x"));
    }
}
