package com.zalriza.boot.component;

import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.huawei.ObsServer;

import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"stack.storage.provider=obs", "stack.storage.obs.accessKey=obs-ak",
        "stack.storage.obs.secretKey=obs-secret", "stack.storage.obs.endpoint=obs.cn-north-4.myhuaweicloud.com",
        "stack.storage.obs.bucket=stack-test"})
class ObsStorageTest extends ObjectStorageTestBase {

    static final ObsServer OBS = new ObsServer("obs-ak");

    static {
        StubHost.get().route("stack-test.obs.cn-north-4.myhuaweicloud.com", OBS);
    }

    @Override
    byte[] kept(String key) {
        return OBS.object("stack-test", key);
    }

    @Override
    String baseUrl() {
        return "http://stack-test.obs.cn-north-4.myhuaweicloud.com";
    }

    @Override
    String policySecret() {
        return "obs-secret";
    }
}
