/*
 * Runs the shared object storage tests against KodoServer with Kodo settings, and adds a test that
 * failed calls surface as BaseException.
 */
package com.zalriza.boot.component;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.storage.impl.QiniuStorageApiImpl;
import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.qiniu.KodoServer;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"stack.storage.provider=kodo", "stack.storage.kodo.accessKey=kodo-ak",
        "stack.storage.kodo.secretKey=kodo-secret", "stack.storage.kodo.endpoint=z0", "stack.storage.kodo.bucket=stack-test",
        "stack.storage.kodo.domain=files.stack.example", "stack.storage.kodo.httpProtocol=https://"})
class KodoStorageTest extends ObjectStorageTestBase {

    // Routed on StubHost when the class loads, before the context builds the storage component.
    static final KodoServer KODO = new KodoServer("kodo-ak").routeOn(StubHost.get());

    @Override
    byte[] kept(String key) {
        return KODO.object("stack-test", key);
    }

    @Override
    String baseUrl() {
        return "https://files.stack.example";
    }

    @Test
    void reportsFailedUploadsAndChecks() {
        storage.upload("once/a.txt", "a".getBytes(UTF_8));
        // A second upload under the same key is reported as BaseException.
        assertThatThrownBy(() -> storage.upload("once/a.txt", "b".getBytes(UTF_8))).isInstanceOf(BaseException.class);
        // Built directly with another access key; exist then throws BaseException instead of
        // answering false.
        QiniuStorageApiImpl stranger = new QiniuStorageApiImpl("other-ak", "kodo-secret", "z0", "stack-test", "files.stack.example");
        assertThatThrownBy(() -> stranger.exist("once/a.txt")).isInstanceOf(BaseException.class);
    }
}
