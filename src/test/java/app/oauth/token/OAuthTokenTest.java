/*
 * Exercises the OAuth request classes against a local HTTP token endpoint that is started before
 * each test and stopped after it. The authorization test builds a URI offline. The refresh tests
 * post a form to the endpoint, which records each request's content type and body in a shared
 * list, and then check the parsed token or the thrown TokenException. The tests run under
 * Robolectric so that android.net.Uri works.
 */
package app.oauth.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OAuthTokenTest {
    private HttpServer tokenEndpoint;
    private final List<String> requests = new ArrayList<>();

    /**
     * A token endpoint on loopback: refresh token "r1" of client "c1" gets a new token pair, "r2" an access token
     * alone (no expires_in, no new refresh token), anything else invalid_grant.
     */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so endpoint() has to read the bound port back
        // rather than assume one.
        tokenEndpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tokenEndpoint.createContext("/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Stored as content type, a space, then the raw form: exactly the string the refresh
            // test compares against.
            requests.add(exchange.getRequestHeaders().getFirst("Content-Type") + " " + form);
            boolean ok = form.equals("grant_type=refresh_token&refresh_token=r1&client_id=c1");
            boolean bare = form.equals("grant_type=refresh_token&refresh_token=r2&client_id=c1");
            // The r2 form also counts as a success and gets status 200; the body chosen below
            // still tells the two apart because bare is tested first.
            ok |= bare;
            byte[] body = (bare ? "{\"access_token\":\"a3\",\"token_type\":\"Bearer\"}" : ok ? "{\"access_token\":\"a2\",\"token_type\":\"Bearer\",\"expires_in\":\"3600\",\"refresh_token\":\"r2\"}"
                    : "{\"error\":\"invalid_grant\",\"error_description\":\"unknown refresh token\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // Any unmatched form gets 400 with the invalid_grant JSON; the body length is given up
            // front, so the reply has a fixed length.
            exchange.sendResponseHeaders(ok ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        tokenEndpoint.start();
    }

    @After
    public void tearDown() {
        tokenEndpoint.stop(0);
    }

    private String endpoint() {
        return "http://127.0.0.1:" + tokenEndpoint.getAddress().getPort() + "/token";
    }

    @Test
    public void authorizationUriCarriesTheClientAndRequestParameters() {
        // The query already in the endpoint URL is dropped, as the assertNull at the end checks.
        AuthorizationRequest request = new AuthorizationRequest("https://auth.example/authorize?dropped=1", "c1");
        request.setResponseType("code");
        request.setState("s1");
        request.setRedirectUri("app://cb");
        request.setParameter("scope", "openid");
        // The second value for scope does not appear in the expected URI; only openid, the first
        // one set, is kept.
        request.setParameter("scope", "email");
        Uri uri = request.generateAuthorizationUri();
        // Extra parameters come first, then client_id, response_type, state and redirect_uri, with
        // the redirect URI percent-encoded.
        assertEquals("https://auth.example/authorize?scope=openid&client_id=c1&response_type=code&state=s1&redirect_uri=app%3A%2F%2Fcb", uri.toString());
        assertNull(uri.getQueryParameter("dropped"));
    }

    @Test
    public void refreshTokenFetchesANewTokenPair() throws Exception {
        RefreshTokenRequest request = new RefreshTokenRequest(endpoint(), "r1", "c1");
        request.fetch();
        // The request must go out as a UTF-8 URL-encoded form with its parameters in exactly this
        // order, or the endpoint's string comparison answers invalid_grant.
        assertEquals("application/x-www-form-urlencoded;charset=UTF-8 grant_type=refresh_token&refresh_token=r1&client_id=c1", requests.get(0));
        assertEquals("a2", request.getAccessToken().getAccessToken());
        // expires_in arrives as the JSON string "3600" and is read back as the number 3600.
        assertEquals(3600, request.getAccessToken().getExpiresIn());
        assertEquals("r2", request.getAccessToken().getRefreshToken());
    }

    @Test
    public void refreshReplyWithoutTheOptionalFieldsKeepsTheOldRefreshToken() throws Exception {
        RefreshTokenRequest request = new RefreshTokenRequest(endpoint(), "r2", "c1");
        request.fetch();
        assertEquals("a3", request.getAccessToken().getAccessToken());
        // A reply without expires_in gives 0, and without refresh_token the token keeps r2, the
        // one the request was made with.
        assertEquals(0, request.getAccessToken().getExpiresIn());
        assertEquals("r2", request.getAccessToken().getRefreshToken());
    }

    @Test
    public void refreshTokenErrorReplyThrowsTheEndpointsError() throws Exception {
        RefreshTokenRequest request = new RefreshTokenRequest(endpoint(), "expired", "c1");
        try {
            request.fetch();
            fail("no TokenException");
        } catch (TokenException e) {
            // toString joins the endpoint's error and error_description fields under these labels.
            assertEquals("error: invalid_grant error_description: unknown refresh token", e.toString());
        }
        // A failed fetch leaves no access token behind.
        assertNull(request.getAccessToken());
    }
}
