package com.zalriza.boot.component;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.aliyun.oss.OSSException;
import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.aliyun.OssServer;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"stack.storage.provider=oss", "stack.storage.oss.accessKeyId=oss-ak",
        "stack.storage.oss.accessKeySecret=oss-secret", "stack.storage.oss.endpoint=oss-cn-hangzhou.aliyuncs.com",
        "stack.storage.oss.bucket=stack-test"})
class OssStorageTest extends ObjectStorageTestBase {

    static final OssServer OSS = new OssServer("oss-ak");

    static {
        StubHost.get().route("stack-test.oss-cn-hangzhou.aliyuncs.com", OSS);
    }

    @Override
    byte[] kept(String key) {
        return OSS.object("stack-test", key);
    }

    @Override
    String baseUrl() {
        return "http://stack-test.oss-cn-hangzhou.aliyuncs.com";
    }

    @Override
    String policySecret() {
        return "oss-secret";
    }

    @Test
    void refusesToOverwriteAnObject() {
        storage.upload("once.txt", "first".getBytes(UTF_8));
        assertThatThrownBy(() -> storage.upload("once.txt", "second".getBytes(UTF_8)))
                .isInstanceOfSatisfying(OSSException.class, e -> assertThat(e.getErrorCode()).isEqualTo("FileAlreadyExists"));
        assertThat(new String(kept("once.txt"), UTF_8)).isEqualTo("first");
    }
}
