/*
 * Tests RpServerManager's HTTP calls against a MockWebServer. Each test queues one reply and makes
 * one call with a callback that records which of its three methods ran and with what text, then
 * checks that result or the request the server recorded.
 */
package com.miterio.cgfido_flutter;

import com.miterio.cgfidosdk.net.ServerManagerCallBack;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RpServerManagerTest {
    /**
     * JUnit makes a new instance for each test, so queued replies and recorded requests never
     * carry over from one test to the next.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Serves one reply to the call and gives the callback it reached with its argument. */
    private String answer(MockResponse reply, BiConsumer<RpServerManager, ServerManagerCallBack> call) throws Exception {
        server.enqueue(reply);
        // A one-element array lets the anonymous callback hand back its text, since a captured
        // local has to be effectively final.
        String[] out = new String[1];
        // The callback may run on another thread; waiting on the latch holds the test until it
        // runs and makes out[0] visible to the test thread.
        CountDownLatch latch = new CountDownLatch(1);
        call.accept(new RpServerManager(), new ServerManagerCallBack() {
            public void responseSuccess(String response) { out[0] = "success " + response; latch.countDown(); }
            public void responseError(String error) { out[0] = "error " + error; latch.countDown(); }
            public void otherFailure(String msg) { out[0] = "failure " + msg; latch.countDown(); }
        });
        // Fails the test if no callback is reached within 10 seconds.
        assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
        return out[0];
    }

    private String binding(MockResponse reply) throws Exception {
        // A binding call with the base URL ending in /rp, token "tok" and a fixed JSON body.
        return answer(reply, (manager, callback) -> manager.deviceBinding(server.url("/rp").toString(), "tok", "{\"a\":1}", callback));
    }

    @Test
    public void deviceBindingPostsToTheApiPathWithTheBearerToken() throws Exception {
        // With or without a trailing slash on the base, the path must come out as
        // /rp/api/v2/device/binding with no doubled slash.
        for (String base : new String[]{"/rp", "/rp/"}) {
            answer(new MockResponse().setBody("{}"), (manager, callback) ->
                    manager.deviceBinding(server.url(base).toString(), "tok", "{\"a\":1}", callback));
            // Each pass queues and uses exactly one reply, so the request taken here is this
            // pass's own.
            RecordedRequest request = server.takeRequest();
            assertEquals("POST /rp/api/v2/device/binding", request.getMethod() + " " + request.getPath());
            assertEquals("Bearer tok", request.getHeader("authorization"));
            assertEquals("{\"a\":1}", request.getBody().readUtf8());
        }
    }

    @Test
    public void getPolicyGetsFromTheSetUrlWithoutToken() throws Exception {
        answer(new MockResponse().setBody("p"), (manager, callback) -> {
            // The base URL is set before getPolicy, which takes no URL of its own.
            manager.setUrl(server.url("/rp").toString());
            manager.getPolicy(callback);
        });
        RecordedRequest request = server.takeRequest();
        assertEquals("GET /rp/api/v2/uaf/policy", request.getMethod() + " " + request.getPath());
        assertNull(request.getHeader("authorization"));
    }

    /** A 200 with an empty body still succeeds: Retrofit gives no null body to a 200. */
    @Test
    public void status200AnswersSuccessWithTheBody() throws Exception {
        assertEquals("success {\"operationId\":\"1\"}", binding(new MockResponse().setBody("{\"operationId\":\"1\"}")));
        // A MockResponse with no body gives a zero-length 200 body, so the text is "success "
        // followed by an empty string.
        assertEquals("success ", binding(new MockResponse()));
    }

    @Test
    public void errorStatusAnswersErrorWithTheBody() throws Exception {
        assertEquals("error {\"msg\":\"bad\"}", binding(new MockResponse().setResponseCode(400).setBody("{\"msg\":\"bad\"}")));
    }

    /** Only 2xx replies other than 200 lack an error body (Retrofit gives every error status one). */
    @Test
    public void noContentAnswersOtherFailure() throws Exception {
        assertEquals("failure http code: 204 error body is null", binding(new MockResponse().setResponseCode(204)));
    }
}
