/*
 * The registration server client: a response parser plus a server manager. It also holds the token
 * and server URL, which DeviceBindingCallback sets and the later post of the registration response
 * reuses.
 */
package app.fido.net;

import com.miterio.cgfidosdk.msg.RequestBody;
import com.miterio.cgfidosdk.net.IServerManager;

public class RegistrationServerClient extends ResponseParser {

    public String token;
    public String serverUrl;
    public final IServerManager serverManager;

    public RegistrationServerClient(IServerManager serverManager) {
        this.serverManager = serverManager;
    }

    // A body needs a non-empty token and server URL
    public final boolean isInvalidBody(RequestBody body) {
        // Null and empty values both count as missing. A value of only whitespace passes.
        return body.token == null
                || "".equals(body.token)
                || body.serverUrl == null
                || "".equals(body.serverUrl);
    }
}
