/*
 * Stand-in for Huawei Cloud OBS (object storage) as esdk-obs-java calls it: a bucket host
 * "<bucket>.<endpoint>" routed on StubHost, objects kept in memory (see S3StyleHost). The SDK first asks
 * the bucket which signing it takes ("?apiversion"); the answer "x-obs-api: 3.0" selects OBS signing.
 */
package com.zalriza.stubs.huawei;

import com.sun.net.httpserver.HttpExchange;
import com.zalriza.stubs.S3StyleHost;

import java.io.IOException;

public final class ObsServer extends S3StyleHost {

    public ObsServer(String accessKey) {
        super("x-obs-", accessKey);
    }

    @Override
    protected boolean handleSpecial(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (query == null || !query.matches("(.*&)?apiversion(=.*)?")) {
            return false;
        }
        exchange.getResponseHeaders().set("x-obs-api", "3.0");
        exchange.sendResponseHeaders(200, -1);
        return true;
    }
}
