/*
 * Checks the Logger's {} placeholder formatting through the lines it writes under the given tag.
 */
package app.util.log;

import static app.AppTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void fillsPlaceholdersInOrder() {
        Logger.infoFormat("T", "user {} has {} coins", "ann", 3);
        assertEquals("user ann has 3 coins", logs("T").get(0));
    }

    @Test
    public void reportsAMessageThatDoesNotFormat() {
        // One placeholder lacks an argument and one format is null; the two calls together are
        // expected to log a single line with the fixed error prefix.
        Logger.errorFormat("T", "{} and {}", "one");
        Logger.errorFormat("T", null);
        assertEquals(1, logs("T").size());
        assertTrue(logs("T").get(0).startsWith("log message error : "));
    }
}
