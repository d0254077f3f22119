package com.zalriza.boot.component;

import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.qiniu.KodoServer;

import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"stack.storage.provider=kodo", "stack.storage.kodo.accessKey=kodo-ak",
        "stack.storage.kodo.secretKey=kodo-secret", "stack.storage.kodo.endpoint=z0", "stack.storage.kodo.bucket=stack-test",
        "stack.storage.kodo.domain=files.stack.example", "stack.storage.kodo.httpProtocol=https://"})
class KodoStorageTest extends ObjectStorageTestBase {

    static final KodoServer KODO = new KodoServer("kodo-ak").routeOn(StubHost.get());

    @Override
    byte[] kept(String key) {
        return KODO.object("stack-test", key);
    }

    @Override
    String baseUrl() {
        return "https://files.stack.example";
    }

    @Override
    String policySecret() {
        return null;
    }
}
