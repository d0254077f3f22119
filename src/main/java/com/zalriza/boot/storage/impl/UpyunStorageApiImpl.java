/*
 * Stores, checks and deletes objects in an Upyun bucket through the Upyun REST client, and builds
 * public URLs for them. Credentials, bucket, domain and protocol come from the stack.storage.uss
 * properties when Spring creates the bean, which it does only when stack.storage.provider is uss.
 * They can also be passed to the constructors when the class is built by hand. Every remote call
 * creates a fresh RestManager from the current bucket and credentials, addresses the object as "/"
 * plus the key, and reports failures as BaseException.
 */
package com.zalriza.boot.storage.impl;

import cn.hutool.core.io.IoUtil;

import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.storage.ObjectStorageApi;
import com.zalriza.boot.vo.PostPolicyVo;
import com.upyun.RestManager;
import com.upyun.UpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 又拍云实现
 */
@Component("upyunStorageApi")
@ConditionalOnProperty(prefix = "stack.storage", name = "provider", havingValue = "uss")
public class UpyunStorageApiImpl implements ObjectStorageApi {

    private static final Logger log = LoggerFactory.getLogger(UpyunStorageApiImpl.class);

    @Value("${stack.storage.uss.username}")
    private String username;
    @Value("${stack.storage.uss.password}")
    private String password;
    @Value("${stack.storage.uss.bucket}")
    private String bucket;
    @Value("${stack.storage.uss.domain}")
    private String domain;
    @Value("${stack.storage.uss.httpProtocol}")
    private String httpProtocol;

    public UpyunStorageApiImpl() {}

    public UpyunStorageApiImpl(String username, String password, String bucket, String domain) {
        this.username = username;
        this.password = password;
        this.bucket = bucket;
        this.domain = domain;
        // Plain HTTP is assumed when no protocol is given.
        this.httpProtocol = "http://";
    }

    public UpyunStorageApiImpl(String username, String password, String bucket, String domain, String httpProtocol) {
        this.username = username;
        this.password = password;
        this.bucket = bucket;
        this.domain = domain;
        this.httpProtocol = httpProtocol;
    }

    @Override
    public String getBucket() {
        return bucket;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    /**
     * 设置域名
     *
     * @param domain 域名
     */
    @Override
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * 基础链接
     */
    @Override
    public String getBaseUrl() {
        return httpProtocol + domain;
    }

    @Override
    public void upload(String objectKey, byte[] data) {
        upload(objectKey, new ByteArrayInputStream(data));
    }

    @Override
    public void upload(String objectKey, File file) {
        // A missing file is reported as its own 文件不存在 error before any request is sent; once the
        // file is open, the stream is closed here whatever the upload does.
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new BaseException("文件不存在", e.getMessage());
        }
        try {
            upload(objectKey, inputStream);
        } finally {
            IoUtil.close(inputStream);
        }
    }

    @Override
    public void upload(String objectKey, InputStream inputStream) {
        RestManager manager = new RestManager(bucket, username, password);
        // The leading slash makes the key a path in the bucket, and try-with-resources closes the
        // response on every path. Any non-2xx status becomes a BaseException with the status and
        // body, and client I/O and Upyun errors are wrapped the same way.
        try (Response result = manager.writeFile("/" + objectKey, inputStream, null)) {
            if (!result.isSuccessful()) {
                throw new BaseException("文件上传失败", result.code() + " " + result.body().string());
            }
        } catch (IOException | UpException ex) {
            throw new BaseException(ex);
        }
    }

    @Override
    public boolean exist(String objectKey) {
        RestManager manager = new RestManager(bucket, username, password);
        boolean found = false;
        try (Response result = manager.getFileInfo("/" + objectKey)) {
            // Only 200 and 404 count as answers; any other status, such as 500, is thrown instead
            // of being read as absent.
            if (result.code() == 200) {
                //文件存在
                found = true;
            } else if (result.code() == 404) {
                //文件不存在
                found = false;
            } else {
                throw new BaseException("文件查询失败", String.valueOf(result.code()));
            }
        } catch (IOException | UpException ex) {
            throw new BaseException(ex);
        }
        return found;
    }

    @Override
    public void delete(String objectKey) {
        RestManager manager = new RestManager(bucket, username, password);
        try (Response result = manager.deleteFile("/" + objectKey, null)) {
            System.out.println(result);
            // A missing file is no failure
            if (!result.isSuccessful() && result.code() != 404) {
                throw new BaseException("文件删除失败", result.code() + " " + result.body().string());
            }
        } catch (IOException | UpException ex) {
            throw new BaseException(ex);
        }
    }

    @Override
    public String getObjectUrl(String objectKey) {
        return getBaseUrl() + "/" + objectKey;
    }

    /**
     * 获取表单提交策略
     *
     * @param dir 上传到哪个目录
     */
    @Override
    public PostPolicyVo generatePostPolicy(String dir) {
        // Always throws, so files must be uploaded through this server and cannot be posted
        // straight to the bucket.
        throw new BaseException("不支持服务端签名直传");
    }

}
