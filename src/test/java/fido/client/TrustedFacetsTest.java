/*
 * Tests how FidoClientUtil handles the trusted facet list. The first two tests build a 302 reply
 * by hand and pass it straight to FacetCallback.onResponse. They record what the
 * TrustedFacetsCallback receives, to check the redirect rules: the authorization header must be
 * "true", the Location must be https, and at most five redirects are followed. The follow count
 * lives in the static fetchAttempts, so each redirect test resets it first. The last test checks
 * that isFacetTrusted accepts a facet only when it is listed under exactly the requested version.
 */
package fido.client;

import app.fido.keystore.FacetCallback;

import com.miterio.fidouaf.general.msgs.Version;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrustedFacetsTest {
    /**
     * Serves as the request URL and the allowed redirect target. Nothing is expected to listen on
     * port 1, so a followed fetch of it ends in the failure the second test waits for.
     */
    private static final String HTTPS = "https://localhost:1/facets";

    /** Hands FacetCallback a 302 reply; gives the messages its fetch reports, now and later. */
    private List<String> redirect(String authorized, String location) {
        // Thread-safe because a followed redirect fetches in the background and reports into this
        // list after the method has returned.
        List<String> messages = new CopyOnWriteArrayList<>();
        okhttp3.Response.Builder raw = new okhttp3.Response.Builder().code(302).message("Found")
                .protocol(Protocol.HTTP_1_1).request(new Request.Builder().url(HTTPS).build());
        if (authorized != null) {
            raw.header("FIDO-AppID-Redirect-Authorized", authorized);
        }
        if (location != null) {
            raw.header("Location", location);
        }
        FidoClientUtil.TrustedFacetsCallback callback = new FidoClientUtil.TrustedFacetsCallback() {
            public void onSuccess(String result) { messages.add("success " + result); }
            public void onFailure(String errorMessage) { messages.add(errorMessage); }
        };
        // retrofit2.Response.error accepts only a raw reply that is not 2xx, which the 302
        // satisfies. The null Call is never touched on this path.
        new FacetCallback(new FidoClientUtil.FacetFetchHolder(new FidoClientUtil.FacetFetcher(RuntimeEnvironment.getApplication(), callback)))
                .onResponse(null, retrofit2.Response.error(ResponseBody.create("", null), raw.build()));
        return messages;
    }

    @Test
    public void redirectsNeedTheAuthorizationHeaderAndAnHttpsLocation() {
        // fetchAttempts is static and survives across tests, so it is reset to keep the redirect
        // limit independent of test order.
        FidoClientUtil.fetchAttempts = 0;
        // A missing header is reported as "null", the same way as a literal wrong value such as
        // "false".
        assertEquals(List.of("appid redirect authorized header not correct: null"), redirect(null, HTTPS));
        assertEquals(List.of("appid redirect authorized header not correct: false"), redirect("false", HTTPS));
        assertEquals(List.of("appid redirect location is not https: http://localhost:1/facets"),
                redirect("true", "http://localhost:1/facets"));
        assertEquals(List.of("appid redirect location is not exist"), redirect("true", null));
    }

    @Test
    public void redirectsAreFollowedAtMostFiveTimes() throws Exception {
        FidoClientUtil.fetchAttempts = 0;
        // fetchAttempts starts at 0: this call and the four in the loop are the five followed
        // redirects, none of which reports synchronously, and the sixth call hits the limit.
        List<String> followed = redirect("true", HTTPS);
        for (int i = 1; i < 5; i++) {
            assertTrue(redirect("true", HTTPS).isEmpty());
        }
        assertEquals(List.of("get Trusted Facet List fail, max redirect"), redirect("true", HTTPS));
        // the followed fetch of the location reports to the same callback
        for (int wait = 0; followed.isEmpty() && wait < 200; wait++) {
            Thread.sleep(50);
        }
        assertTrue(followed.toString(), followed.size() == 1 && followed.get(0).startsWith("get facet fail: "));
    }

    @Test
    public void facetIsTrustedOnlyWhenListedForTheVersion() {
        String list = "{\"trustedFacets\":[{\"version\":{\"major\":1,\"minor\":1},\"ids\":[\"b\"]},"
                + "{\"version\":{\"major\":1,\"minor\":0},\"ids\":[\"https://a\",\"android:apk-key-hash:k\"]}]}";
        Version v10 = new Version((short) 1, (short) 0);
        assertTrue(FidoClientUtil.isFacetTrusted(list, v10, "android:apk-key-hash:k"));
        assertTrue(FidoClientUtil.isFacetTrusted(list, new Version((short) 1, (short) 1), "b"));
        // "b" is listed only under 1.1, so it is not trusted for 1.0. A version with no entry,
        // such as 2.0, trusts nothing.
        assertFalse(FidoClientUtil.isFacetTrusted(list, v10, "b"));
        assertFalse(FidoClientUtil.isFacetTrusted(list, new Version((short) 2, (short) 0), "https://a"));
        assertFalse(FidoClientUtil.isFacetTrusted(list, v10, "android:apk-key-hash:x"));
        // A list that does not parse gives false instead of throwing.
        assertFalse(FidoClientUtil.isFacetTrusted("not json", v10, "https://a"));
    }
}
