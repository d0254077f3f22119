/*
 * Defines the storage tests that each provider subclass inherits. Each subclass builds the full
 * test application with its own stack.storage properties and a server routed on StubHost, and
 * implements kept and baseUrl so the tests can compare the component's answers with what that
 * server stores. Uploads, existence checks, deletes and object URLs go through
 * ObjectStorageComponent, while direct-upload policies are checked in full only where policySecret
 * returns a secret.
 */
package com.zalriza.boot.component;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.within;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalriza.boot.StackTestApplication;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.vo.PostPolicyVo;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Object storage through ObjectStorageComponent, as an application with stack.storage.provider set uses it, against
 * the provider's stand-in (stubs/servers): one subclass per provider gives the settings and reads what the stand-in
 * keeps.
 */
@SpringBootTest(classes = StackTestApplication.class)
abstract class ObjectStorageTestBase {

    /**
     * The component built from the subclass's storage settings.
     */
    @Autowired
    ObjectStorageComponent storage;

    /**
     * A fresh temporary directory for each test, used by the file upload case.
     */
    @TempDir
    Path dir;

    /** What the stand-in keeps under the key of the configured bucket, or null. */
    abstract byte[] kept(String key);

    /** The object URLs' base the settings give. */
    abstract String baseUrl();

    /** The secret that signs direct-upload policies, or null where the library refuses them. */
    String policySecret() {
        // Default for providers whose policies are refused; the policy test then expects
        // BaseException.
        return null;
    }

    @Test
    void uploadsReportsAndDeletesObjects() throws Exception {
        Path file = Files.writeString(dir.resolve("b.txt"), "from a file");
        assertThat(storage.exist("dir/a.txt")).isFalse();

        // Uploads from bytes, a file and a stream, the last under a key with a space and a
        // non-ASCII character, so key encoding is covered too.
        storage.upload("dir/a.txt", "from bytes".getBytes(UTF_8));
        storage.upload("dir/b.txt", file.toFile());
        storage.upload("dir/c 名.txt", new ByteArrayInputStream("from a stream".getBytes(UTF_8)));

        assertThat(storage.exist("dir/a.txt") && storage.exist("dir/b.txt") && storage.exist("dir/c 名.txt")).isTrue();
        assertThat(new String(kept("dir/a.txt"), UTF_8)).isEqualTo("from bytes");
        assertThat(new String(kept("dir/b.txt"), UTF_8)).isEqualTo("from a file");
        assertThat(new String(kept("dir/c 名.txt"), UTF_8)).isEqualTo("from a stream");

        // Deleting one object must leave the other objects in place.
        storage.delete("dir/b.txt");
        assertThat(storage.exist("dir/b.txt")).isFalse();
        assertThat(kept("dir/b.txt")).isNull();
        assertThat(storage.exist("dir/a.txt")).isTrue();
        // Object URLs join the base URL and the key with a single slash.
        assertThat(storage.getObjectUrl("dir/a.txt")).isEqualTo(baseUrl() + "/dir/a.txt");
    }

    @Test
    void signsDirectUploadPolicyWhereOffered() throws Exception {
        if (policySecret() == null) {
            assertThatThrownBy(() -> storage.generatePostPolicy("up/")).isInstanceOf(BaseException.class);
            return;
        }
        PostPolicyVo vo = storage.generatePostPolicy("up/");
        // The policy is Base64-encoded JSON, and its conditions must restrict keys to the
        // requested prefix.
        JsonNode policy = new ObjectMapper().readTree(Base64.getDecoder().decode(vo.getPolicy()));
        assertThat(policy.get("conditions").toString()).contains("[\"starts-with\",\"$key\",\"up/\"]");
        // The expected signature is HMAC-SHA1 with the secret over the Base64 policy text, not
        // over the decoded JSON, and is then Base64-encoded.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(policySecret().getBytes(UTF_8), "HmacSHA1"));
        assertThat(vo.getSignature()).isEqualTo(Base64.getEncoder().encodeToString(mac.doFinal(vo.getPolicy().getBytes(UTF_8))));
        assertThat(vo.getHost()).isEqualTo(baseUrl());
        assertThat(vo.getDir()).isEqualTo("up/");
        // The expiry is in epoch seconds, about 90000 seconds (25 hours) ahead, with 60 seconds
        // allowed for drift.
        assertThat(Long.parseLong(vo.getExpire())).isCloseTo(System.currentTimeMillis() / 1000 + 90000, within(60L));
    }
}
