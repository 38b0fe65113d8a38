/*
 * Drives one server's public usage pages over HTTP against the shared running program and checks
 * the chart data each page embeds. Three usage rows are written once before all tests. Each test
 * then fetches a page and looks for exact text in it, where a time appears as epoch seconds
 * followed by "000" to give milliseconds.
 */
package HTTP;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import db.DbHelper;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.BeforeClass;
import org.junit.Test;

import ovwm.Running;

public class PagesTest {

    private static long now;

    @BeforeClass
    public static void addServerWithRows() throws Exception {
        Running.start();
        DbHelper db = Running.addServer("pages", Running.freePort()).getDB();
        now = System.currentTimeMillis() / 1000;
        String session = "Thu Dec 17 08:00:00 2026";
        // The arguments are user, address, upload, download, session and epoch second. Alice's two
        // rows share a session, while bob's row lies ten days back.
        db.addUsage("alice", "10.0.0.1:1000", 300, 1000, session, now - 7200);
        db.addUsage("alice", "10.0.0.1:1000", 500, 1600, session, now - 3600);
        db.addUsage("bob", "10.0.0.2:1000", 40, 70, session, now - 10 * 86400);
    }

    @Test
    public void indexListsServerAndMenuItsUsers() throws Exception {
        String page = Running.get("/").body();
        assertTrue(page.contains("<li style=\"color:#FF0000\">"));
        assertTrue(page.contains("<a href=\"/pages/server\">"));
        assertTrue(page.contains("<option value=\"pages\">pages</option>"));
        assertTrue(page.contains("\"pages\":[\"alice\",\"bob\"]"));
    }

    @Test
    public void serverShowsTotalsInTheHourThatHoldsEachRow() throws Exception {
        // The window starts 3 h 10 s back, so the hourly buckets begin at start, start+3600 and
        // start+7200. Alice's rows, 7200 s and 3600 s back, land 10 s into the second and third
        // buckets.
        long start = now - 3 * 3600 - 10;
        String page = Running.get("/pages/server?start=" + start + "&end=" + (start + 86400)).body();
        assertTrue(page.contains("chart('chart', " + start + "000, " + (start + 86400) + "000"));
        // Buckets hold per-row amounts rather than running totals: download is 1000, then 1600 −
        // 1000 = 600, and upload is 300, then 500 − 300 = 200. Bob's row falls outside the window.
        assertTrue(page.contains("{name: 'Download', data: [[" + start + "000,0],[" + (start + 3600) + "000,1000],[" + (start + 7200) + "000,600],]}"));
        assertTrue(page.contains("{name: 'Upload', data: [[" + start + "000,0],[" + (start + 3600) + "000,300],[" + (start + 7200) + "000,200],]}"));
    }

    @Test
    public void usageShowsRunningDownloadOrUploadPerUser() throws Exception {
        String download = Running.get("/pages/usage").body();
        assertTrue(download.contains("<h1>pages : download</h1>"));
        assertTrue(download.contains("{name: 'alice', data: [[" + (now - 7200) + "000,1000],[" + (now - 3600) + "000,1600],]}"));
        // Bob's ten-day-old row is outside the default period but inside the ?month period, as the
        // last check shows.
        assertFalse(download.contains("'bob'"));

        String upload = Running.get("/pages/usage?upload").body();
        assertTrue(upload.contains("{name: 'alice', data: [[" + (now - 7200) + "000,300],[" + (now - 3600) + "000,500],]}"));

        assertTrue(Running.get("/pages/usage?month").body().contains("{name: 'bob', data: [[" + (now - 10 * 86400) + "000,70],]}"));
    }

    @Test
    public void userShowsOneUsersDownloadAndUpload() throws Exception {
        String page = Running.get("/pages/user?user=alice&week").body();
        assertTrue(page.contains("<h1>alice</h1>"));
        assertTrue(page.contains("{name: 'Download', data: [[" + (now - 7200) + "000,1000],[" + (now - 3600) + "000,1600],]}"));
        assertTrue(page.contains("{name: 'Upload', data: [[" + (now - 7200) + "000,300],[" + (now - 3600) + "000,500],]}"));
    }

    @Test
    public void concurrentRequestsEachShowTheirOwnPeriod() throws Exception {
        List<CompletableFuture<HttpResponse<String>>> pages = new ArrayList<>();
        // Two hundred requests are in flight at once, each with its own range. Every page must
        // echo its own start and end, so no request may pick up another request's period.
        for (int i = 0; i < 200; i++) {
            pages.add(Running.getAsync("/pages/usage?start=" + i + "&end=" + (i + 1000)));
        }
        for (int i = 0; i < 200; i++) {
            assertTrue(pages.get(i).get().body().contains("chart('chart', " + i + "000, " + (i + 1000) + "000"));
        }
    }
}
