/*
 * Stand-in for Aliyun OSS (object storage) as aliyun-sdk-oss calls it: a bucket host
 * "<bucket>.<endpoint>" routed on StubHost, objects kept in memory (see S3StyleHost), a PUT with
 * "x-oss-forbid-overwrite: true" onto an existing key refused with FileAlreadyExists.
 */
package com.zalriza.stubs.aliyun;

import com.zalriza.stubs.S3StyleHost;

public final class OssServer extends S3StyleHost {

    public OssServer(String accessKeyId) {
        super("x-oss-", accessKeyId);
    }
}
