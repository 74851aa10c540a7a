/*
 * A response parser paired with a server manager, with no token or URL state.
 */
package app.fido.net;

import com.miterio.cgfidosdk.net.IServerManager;

public class ParserServerClient extends ResponseParser {

    public final IServerManager serverManager;

    public ParserServerClient(IServerManager serverManager) {
        this.serverManager = serverManager;
    }
}
