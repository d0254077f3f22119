package com.zalriza.boot.component;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.storage.impl.UpyunStorageApiImpl;
import com.zalriza.stubs.StubHost;
import com.zalriza.stubs.upyun.UssServer;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = {"stack.storage.provider=uss", "stack.storage.uss.username=uss-operator",
        "stack.storage.uss.password=uss-password", "stack.storage.uss.bucket=stack-test",
        "stack.storage.uss.domain=files.stack.example", "stack.storage.uss.httpProtocol=http://"})
class UssStorageTest extends ObjectStorageTestBase {

    static final UssServer USS = new UssServer("uss-operator");

    static {
        StubHost.get().route(UssServer.HOST, USS);
    }

    @Override
    byte[] kept(String key) {
        return USS.file("stack-test", key);
    }

    @Override
    String baseUrl() {
        return "http://files.stack.example";
    }

    @Test
    void reportsFailedUploadsAndChecks() {
        UpyunStorageApiImpl stranger = new UpyunStorageApiImpl("someone-else", "uss-password", "stack-test", "files.stack.example");
        assertThatThrownBy(() -> stranger.upload("no/a.txt", "a".getBytes(UTF_8))).isInstanceOf(BaseException.class);
        assertThatThrownBy(() -> stranger.exist("no/a.txt")).isInstanceOf(BaseException.class);
    }
}
