package com.miterio.cgfido_flutter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {

    @Test
    public void getVersionsAnswersTheVersions() throws Exception {
        Host.Reply reply = Host.call(Host.start(), "getVersions");
        assertEquals("{\"appVersion\":\"1.0.6\",\"cgFidoClientVersion\":\"0.3.0\",\"cgRpSDKVersion\":\"0.3.0\"}", reply.value);
    }
}
