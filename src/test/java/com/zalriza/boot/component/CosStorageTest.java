/*
 * Runs the shared object storage tests against CosServer with COS settings, and also checks that
 * storage calls leave no COS connection monitor thread running.
 */
package com.zalriza.boot.component;

import static org.assertj.core.api.Assertions.assertThat;

import com.qcloud.cos.http.IdleConnectionMonitorThread;
import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.tencent.CosServer;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"stack.storage.provider=cos", "stack.storage.cos.secretId=cos-id",
        "stack.storage.cos.secretKey=cos-secret", "stack.storage.cos.region=ap-guangzhou",
        "stack.storage.cos.bucket=stack-1250000000", "stack.storage.cos.domain=files.stack.example",
        "stack.storage.cos.httpProtocol=https://"})
class CosStorageTest extends ObjectStorageTestBase {

    // Keeps objects in memory; the static block routes the bucket's host name to it on StubHost
    // when the class loads, before the Spring context builds the storage component.
    static final CosServer COS = new CosServer("cos-id");

    static {
        StubHost.get().route("stack-1250000000.cos.ap-guangzhou.myqcloud.com", COS);
    }

    @Override
    byte[] kept(String key) {
        return COS.object("stack-1250000000", key);
    }

    @Override
    String baseUrl() {
        return "https://files.stack.example";
    }

    @Test
    void shutsDownTheClientOfEachCall() throws InterruptedException {
        storage.upload("shut.txt", new byte[]{1});
        storage.exist("shut.txt");
        storage.delete("shut.txt");
        // Each IdleConnectionMonitorThread left after upload, exist and delete gets up to five
        // seconds to end; one still alive means a client was not shut down.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof IdleConnectionMonitorThread) {
                thread.join(5000);
                assertThat(thread.isAlive()).as("COS client's connection monitor still running").isFalse();
            }
        }
    }
}
