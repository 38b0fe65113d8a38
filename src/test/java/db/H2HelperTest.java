/*
 * Checks how H2Helper stores counters and returns them as running totals per user, using a fresh
 * database in a temporary folder.
 */
package db;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class H2HelperTest {

    private static H2Helper newDb() throws Exception {
        return new H2Helper(Files.createTempDirectory("db").resolve("stats").toFile());
    }

    @Test
    public void addUsageStoresDifferenceInSameSessionAndRawCountersInNewSession() throws Exception {
        H2Helper db = newDb();
        db.addUsage("alice", "198.51.100.7:1", 300, 1000, "session A", 100);
        db.addUsage("alice", "198.51.100.7:1", 500, 1600, "session A", 200);
        db.addUsage("alice", "198.51.100.7:2", 50, 400, "session B", 300);
        // Download starts at 1000, then adds 1600 − 1000 = 600 within the same session for 1600,
        // then adds the new session's raw 400 for 2000. The keys are the seconds times 1000.
        assertEquals("{100000=1000, 200000=1600, 300000=2000}", db.getUsage(DbHelper.DOWNLOAD, "0", "1000").get("alice").toString());
        // Upload follows the same rule: 300, then plus 200 for 500, then plus the new session's
        // raw 50 for 550.
        assertEquals("{100000=300, 200000=500, 300000=550}", db.getUsage(DbHelper.UPLOAD, "0", "1000").get("alice").toString());
        db.close();
    }
}
