/*
 * Tests RTSearchApi's authentication and its result codes against local HTTP servers on the port
 * of AuthConfig.inquiryUrl, and tests RTSearchAuthParser on its own. Each server runs for one
 * authentication and is stopped in a finally block, so the next test can bind the same port.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib.clientapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;

import jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil.AES;
import jp.co.zenlabex.gazirur.rtsearch.lib.clientapi.clientutil.Base64Util;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;
import unnamed.AuthConfig;

@RunWith(RobolectricTestRunner.class)
public class RTSearchApiTest {

    private static final int PORT = URI.create(AuthConfig.inquiryUrl).getPort();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs one authentication against a StubServer, whose /auth answer has an OK Status but an
     * Auth status of NG.
     */
    private String authenticateAgainstStandIn() throws Exception {
        StubServer server = new StubServer(PORT, null);
        server.start();
        try {
            return new RTSearchApi(context).RTSearchAuth();
        } finally {
            server.stop();
        }
    }

    @Test
    public void licenceServerRefusesAndGetInstanceGivesNull() throws Exception {
        assertEquals(AuthConfig.resultCodeCancel, authenticateAgainstStandIn());
        // After a refused authentication, GetInstance gives null rather than a searcher.
        assertNull(new RTSearchApi(context).GetInstance(64, 48, "search.ini"));
    }

    @Test
    public void withoutContextOrServerAuthenticationFails() {
        // Built from a string rather than a Context, authentication ends in the network error
        // code; with no server listening, it ends in the server error code.
        assertEquals(AuthConfig.resultCodeNetworkError, new RTSearchApi("company").RTSearchAuth());
        assertEquals(AuthConfig.resultCodeServerError, new RTSearchApi(context).RTSearchAuth());
    }

    @Test
    public void answersNotOkOrWithoutResultGiveTimeout() throws Exception {
        // First a 500, then a 200 whose body has no Result element; both end in the timeout code.
        for (int status : new int[] {500, 200}) {
            // A new server for each status, stopped with no delay, so the port is free for the
            // next round.
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", exchange -> {
                byte[] body = "<Answer/>".getBytes();
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            try {
                assertEquals(AuthConfig.resultCodeTimeout, new RTSearchApi(context).RTSearchAuth());
            } finally {
                server.stop(0);
            }
        }
    }

    @Test
    public void cachedPreferencesThatDoNotDecryptOrParseAreResetAndServerAsked() throws Exception {
        byte[] key = AuthConfig.cipherKey.getBytes();
        // The first pair is not Base64. The second decrypts, each value being one 16-byte AES
        // block, but its contents are not readable as the cached data.
        String[][] caches = {
            {"not base64!", "AAAA"},
            {Base64Util.encodeBase64(AES.encrypt("RRRRRRRRRRRRRRR7", key)),
                Base64Util.encodeBase64(AES.encrypt("RRRRRRRRnotadate", key))},
        };
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (String[] cache : caches) {
            preferences.edit().putString(AuthConfig.preKeyAuthIntervalKey, cache[0])
                    .putString(AuthConfig.preKeyLastAuthDayKey, cache[1]).commit();
            // Bad cached values still lead to a server call, which ends in cancel, and both
            // preferences are removed.
            assertEquals(AuthConfig.resultCodeCancel, authenticateAgainstStandIn());
            assertNull(preferences.getString(AuthConfig.preKeyAuthIntervalKey, null));
            assertNull(preferences.getString(AuthConfig.preKeyLastAuthDayKey, null));
        }
    }

    @Test
    public void parserReadsTheResultAndRefusesAnswersWithoutIt() throws Exception {
        RTSearchAuthParser parser = new RTSearchAuthParser();
        // The parser takes the code from Status and the status attributes of Auth and Interval; a
        // document without Result gives false.
        assertTrue(parser.parseResult(new StringEntity(
                "<Result><Status code=\"0\"/><Auth status=\"01ab\"/><Interval status=\"7\"/></Result>")));
        assertEquals("0", parser.getStatusCode());
        assertEquals("01ab", parser.getAuthStatus());
        assertEquals("7", parser.getAuthInterval());
        assertFalse(new RTSearchAuthParser().parseResult(new StringEntity("<Answer/>")));
    }
}
