package com.zalriza.boot.component;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalriza.boot.StackTestApplication;
import com.zalriza.boot.exception.BaseException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = StackTestApplication.class, properties = "stack.storage.provider=s3")
class UnknownStorageProviderTest {

    @Autowired
    ObjectStorageComponent storage;

    @Test
    void refusesAProviderItDoesNotKnow() {
        assertThatThrownBy(() -> storage.upload("a.txt", new byte[]{1})).isInstanceOf(BaseException.class).hasMessageContaining("s3");
        assertThatThrownBy(() -> storage.exist("a.txt")).isInstanceOf(BaseException.class);
    }
}
