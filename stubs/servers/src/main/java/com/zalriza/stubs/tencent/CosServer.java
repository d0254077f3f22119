/*
 * Stand-in for Tencent Cloud COS (object storage) as cos_api calls it: the bucket host
 * "<bucket>.cos.<region>.myqcloud.com" routed on StubHost, objects kept in memory (see S3StyleHost).
 */
package com.zalriza.stubs.tencent;

import com.zalriza.stubs.S3StyleHost;

public final class CosServer extends S3StyleHost {

    public CosServer(String secretId) {
        super("x-cos-", secretId);
    }
}
