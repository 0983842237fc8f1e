// The app's stand-in servers (update, click-tracking, page API) on the shared plumbing
// (stubs.StandInServer): root() ends in '/', and a request they cannot read gets 400 {"error":...}.
package stubs.app;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import stubs.StandInServer;

abstract class StandInHttp extends StandInServer {
    StandInHttp() throws IOException {
        super();
    }

    /** http://127.0.0.1:port/ */
    @Override
    public String root() {
        return super.root() + "/";
    }

    @Override
    protected void refuse(HttpExchange ex, RuntimeException e) throws IOException {
        reply(ex, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
    }
}
