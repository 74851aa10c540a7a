/*
 * A response parser that also holds a server manager and a mutable token and server URL for
 * requests.
 */
package app.fido.net;

import com.miterio.cgfidosdk.net.IServerManager;

public class FidoServerClient extends ResponseParser {

    public final IServerManager serverManager;
    public String token;
    public String serverUrl;

    public FidoServerClient(IServerManager serverManager) {
        this.serverManager = serverManager;
    }
}
