/*
 * Builds small Gson JSON request bodies and holds the single Gson instance that DeviceInfoStore
 * also uses for serialisation.
 */
package app.device;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtil {

    public static Gson gson = new Gson();

    public static JsonObject buildAaidBody(String aaid) {
        JsonObject body = new JsonObject();
        body.addProperty("aaid", aaid);
        return body;
    }

    public static JsonObject buildUserNameBody(String userName) {
        JsonObject body = new JsonObject();
        body.addProperty("userName", userName);
        return body;
    }

    /**
     * Pulls the uafProtocolMessage string out of uafResString and wraps it twice as string-encoded
     * JSON. With user "amy" the result is
     * {"uafProtocolMessage":"{\"context\":\"{\\\"username\\\":\\\"amy\\\"}\",\"uafResponse\":\"...\"}"}.
     * Input that is not an object, or that lacks the field, throws.
     */
    public static JsonObject buildUafRequest(String userName, String uafResString) {
        String uafResponse = JsonParser.parseString(uafResString)
                .getAsJsonObject()
                .get("uafProtocolMessage")
                .getAsString();

        JsonObject uafResponseBody = new JsonObject();
        JsonObject context = new JsonObject();
        context.addProperty("username", userName);
        uafResponseBody.addProperty("context", context.toString());
        uafResponseBody.addProperty("uafResponse", uafResponse);

        JsonObject body = new JsonObject();
        body.addProperty("uafProtocolMessage", uafResponseBody.toString());

        return body;
    }

}
