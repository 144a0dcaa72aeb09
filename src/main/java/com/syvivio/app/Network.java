package com.syvivio.app;

import java.io.IOException;
import org.json.JSONObject;

final class Network {
    static JSONObject get(String url) throws IOException { throw new IOException("not yet"); }
}
