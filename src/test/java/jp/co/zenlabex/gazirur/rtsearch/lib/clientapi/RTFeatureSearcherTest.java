/*
 * Robolectric tests of RTFeatureSearcher's client and server searches. Before each test, three
 * synthetic frames are made and their features are written in order into one dictionary. A
 * matching append-info CSV and an ini naming both go with it, so entry k carries ID k+1. Each test
 * searches with a frame and checks which entry comes back, and the searcher is closed afterwards.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import jp.co.zenlabex.gazirur.rtsearch.lib.OpenFiles;
import jp.co.zenlabex.gazirur.rtsearch.lib.bean.SearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;
import unnamed.AuthConfig;

// Behind the licence gate: searchers are made with the package-private constructor, as GetInstance does.
@RunWith(RobolectricTestRunner.class)
public class RTFeatureSearcherTest {

    private static final int WIDTH = 64;
    private static final int HEIGHT = 48;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * images[n] is the frame whose feature is features[n], stored as dictionary entry n+1.
     */
    private final byte[][] images = new byte[3][];

    private final byte[][] features = new byte[3][];

    private RTFeatureSearcher searcher;

    @Before
    public void makeImagesAndSearcher() throws IOException {
        FeatureExtraction extractor = FeatureExtraction.create(WIDTH, HEIGHT, context);
        for (int n = 0; n < images.length; n++) {
            // an NV21 frame: the luminance plane, then the chroma
            images[n] = new byte[WIDTH * HEIGHT * 3 / 2];
            for (int i = 0; i < WIDTH * HEIGHT; i++) {
                // With x = i % WIDTH and y = i / WIDTH, each byte is (x * (n+1) + y * n) * 3
                // truncated, giving every frame its own gradient. For n = 1, x = 5, y = 2 that is
                // 36.
                images[n][i] = (byte) ((i % WIDTH * (n + 1) + i / WIDTH * n) * 3);
            }
            // The tests expect a score of 1.0 for a frame's own entry, which needs the search to
            // extract the same bytes from the frame as this call does.
            features[n] = extractor.extractFeature2(images[n]);
        }
        extractor.release();
        searcher = new RTFeatureSearcher(context, WIDTH, HEIGHT, writeIni("search", features));
    }

    @After
    public void close() {
        searcher.CloseFeatureSearcher();
    }

    // a dictionary of the features, its append info (id,x,y,info...) and an ini naming both
    private String writeIni(String name, byte[]... entries) throws IOException {
        File dic = new File(folder.getRoot(), name + ".dic");
        File csv = new File(folder.getRoot(), name + ".csv");
        try (FileOutputStream out = new FileOutputStream(dic); PrintWriter info = new PrintWriter(csv)) {
            for (int k = 0; k < entries.length; k++) {
                out.write(entries[k]);
                // Entry k+1's line is id, x, y, name plus number, extra. For k = 1 that is
                // 2,20,40,search2,extra, which the first test expects back as coordinates and
                // append info.
                info.println((k + 1) + "," + (k + 1) * 10 + "," + (k + 1) * 20 + "," + name + (k + 1) + ",extra");
            }
        }
        File ini = new File(folder.getRoot(), name + ".ini");
        try (PrintWriter out = new PrintWriter(ini)) {
            // The ini is two lines, the dictionary path and then the append-info path; the second
            // may be absent.
            out.println(dic.getPath());
            out.println(csv.getPath());
        }
        return ini.getPath();
    }

    @Test
    public void clientSearchGivesTheMatchingEntryFirstWithItsAppendInfo() throws IOException {
        List<SearchResult> results = searcher.ExecuteFeatureSearch(images[1], RTFeatureSearcher.CLIENT_SEARCH);
        SearchResult best = results.get(0);
        assertEquals(2, best.getId());
        assertEquals(1.0, best.getScore(), 1e-9);
        assertTrue(results.size() == 1 || results.get(1).getScore() < 1.0);
        assertArrayEquals(new double[] {20, 40}, best.getCoordList(), 0);
        assertEquals(Arrays.asList("search2", "extra"), best.getAppendInfo());
        // The search must leave no descriptor open on the ini or the CSV.
        assertEquals(0, OpenFiles.on(new File(folder.getRoot(), "search.ini")));
        assertEquals(0, OpenFiles.on(new File(folder.getRoot(), "search.csv")));
    }

    @Test
    public void anIniWithoutAppendInfoStillSearches() throws IOException {
        File ini = folder.newFile("noinfo.ini");
        Files.write(ini.toPath(), (new File(folder.getRoot(), "search.dic") + "\n").getBytes());
        searcher = new RTFeatureSearcher(context, WIDTH, HEIGHT, ini.getPath());
        SearchResult best = searcher.ExecuteFeatureSearch(images[1], RTFeatureSearcher.CLIENT_SEARCH).get(0);
        assertEquals(2, best.getId());
        assertNull(best.getAppendInfo());
    }

    @Test
    public void noScreenNoFeatureOrUnknownEnvironmentGiveNoHits() {
        // Ten bytes is not a full frame, which gives an empty list rather than null.
        assertTrue(searcher.ExecuteFeatureSearch(new byte[10], RTFeatureSearcher.CLIENT_SEARCH).isEmpty());
        // 3 is the unknown environment and gives null.
        assertNull(searcher.ExecuteFeatureSearch(images[0], 3));
        // With the screen reported off, a valid frame also gives an empty list.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertTrue(searcher.ExecuteFeatureSearch(images[0], RTFeatureSearcher.CLIENT_SEARCH).isEmpty());
    }

    @Test
    public void missingIniOrDictionaryGivesNull() throws IOException {
        String ini = writeIni("gone", features[0]);
        new File(folder.getRoot(), "gone.dic").delete();
        // The constructor does not fail on a missing dictionary or ini; the failure appears as
        // null from the search.
        assertNull(new RTFeatureSearcher(context, WIDTH, HEIGHT, ini)
                .ExecuteFeatureSearch(images[0], RTFeatureSearcher.CLIENT_SEARCH));
        assertNull(new RTFeatureSearcher(context, WIDTH, HEIGHT, folder.getRoot() + "/none.ini")
                .ExecuteFeatureSearch(images[0], RTFeatureSearcher.CLIENT_SEARCH));
    }

    @Test
    public void afterCloseANewSearcherSearchesItsOwnDictionary() throws IOException {
        assertEquals(0, searcher.CloseFeatureSearcher());
        // IDs come from the position in the new dictionary, so features[2], its only entry, is ID
        // 1 here, and nothing carries over from the closed searcher.
        searcher = new RTFeatureSearcher(context, WIDTH, HEIGHT, writeIni("other", features[2]));
        List<SearchResult> results = searcher.ExecuteFeatureSearch(images[2], RTFeatureSearcher.CLIENT_SEARCH);
        assertEquals(1, results.get(0).getId());
        assertEquals(Arrays.asList("other1", "extra"), results.get(0).getAppendInfo());
    }

    @Test
    public void serverSearchGivesTheMatchingEntryFirstInBothEnvironments() throws IOException {
        // One StubServer on primaryHost's port answers both searches, so stagingHost must use the
        // same port; it searches search.dic, so IDs match the client search.
        StubServer server = new StubServer(URI.create(AuthConfig.primaryHost).getPort(),
                new File(folder.getRoot(), "search.dic").getPath());
        server.start();
        try {
            assertEquals(2, searcher.ExecuteFeatureSearch(images[1], RTFeatureSearcher.SERVER_SERVICE_SEARCH).get(0).getId());
            assertEquals(3, searcher.ExecuteFeatureSearch(images[2], RTFeatureSearcher.SERVER_STAGING_SEARCH).get(0).getId());
        } finally {
            server.stop();
        }
        // With the server stopped, a server search gives null, unlike a search with no hits.
        assertNull(searcher.ExecuteFeatureSearch(images[1], RTFeatureSearcher.SERVER_SERVICE_SEARCH));
    }
}
