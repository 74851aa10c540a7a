/*
 * Reads a JSON array of calls from the file named by the calls system property and sends each one
 * to MainActivity through Host, in order, printing every call with its reply. Each element needs a
 * method string and an arguments object whose values are JSON primitives.
 */
package com.miterio.cgfido_flutter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start, as the Flutter host runs the app: builds MainActivity on the device stand-ins and
 * sends each call of the JSON file named by -Dcalls to "cgfido.native", printing its reply.
 * Run by its own command (README), not in the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        MainActivity activity = Host.start();
        // System.getProperty gives null when -Dcalls is missing, and Paths.get then throws, so the
        // run fails before any call.
        String calls = new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), "UTF-8");
        for (JsonElement element : JsonParser.parseString(calls).getAsJsonArray()) {
            JsonObject call = element.getAsJsonObject();
            List<Object> arguments = new ArrayList<>();
            for (Map.Entry<String, JsonElement> argument : call.getAsJsonObject("arguments").entrySet()) {
                arguments.add(argument.getKey());
                // Every argument is sent as a string: 5 or true arrive as "5" or "true". A nested
                // object, array or null fails this cast.
                arguments.add(((JsonPrimitive) argument.getValue()).getAsString());
            }
            String method = call.get("method").getAsString();
            // Calls run one after another on the same activity, and each waits for its reply, so
            // later calls see the state earlier ones left behind.
            Host.Reply reply = Host.call(activity, method, arguments.toArray());
            System.out.println("call " + method + " " + call.get("arguments") + "\n  -> " + reply);
        }
    }
}
