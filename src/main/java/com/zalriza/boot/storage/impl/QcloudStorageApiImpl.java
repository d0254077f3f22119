/*
 * Stores, checks, deletes and links objects in one COS bucket. Spring creates it only when
 * stack.storage.provider is cos, and it reads every field from the stack.storage.cos properties.
 * The domain and protocol properties have no defaults and no init step fills them, so the bean
 * cannot start without them. Every operation builds its own client, and the byte-array and file
 * uploads both end in the stream upload. Signed direct-upload policies are not offered;
 * generatePostPolicy always throws.
 */
package com.zalriza.boot.storage.impl;

import cn.hutool.core.io.IoUtil;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.model.ObjectMetadata;
import com.qcloud.cos.model.PutObjectRequest;
import com.qcloud.cos.region.Region;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.storage.ObjectStorageApi;
import com.zalriza.boot.vo.PostPolicyVo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/** 腾讯云对象储存API */
@Component("qcloudStorageApi")
@ConditionalOnProperty(prefix = "stack.storage", name = "provider", havingValue = "cos")
public class QcloudStorageApiImpl implements ObjectStorageApi {
  private static final Logger log = LoggerFactory.getLogger(QcloudStorageApiImpl.class);

  @Value("${stack.storage.cos.secretId}")
  private String secretId;

  @Value("${stack.storage.cos.secretKey}")
  private String secretKey;

  @Value("${stack.storage.cos.region}")
  private String region;

  @Value("${stack.storage.cos.bucket}")
  private String bucket;

  /**
   * Has no default value, so startup fails when this property is missing.
   */
  @Value("${stack.storage.cos.domain}")
  private String domain;

  @Value("${stack.storage.cos.httpProtocol}")
  private String httpProtocol;

  public QcloudStorageApiImpl() {}

  /**
   * The default domain follows bucket.cos.region.myqcloud.com; for example, bucket b in region r
   * gives b.cos.r.myqcloud.com.
   */
  public QcloudStorageApiImpl(
      String secretId, String secretKey, String region, String bucket) {
    this.secretId = secretId;
    this.secretKey = secretKey;
    this.region = region;
    this.bucket = bucket;
    this.domain = bucket + ".cos." + region + ".myqcloud.com";
    this.httpProtocol = HTTP;
  }

  /**
   * Uses the given domain as it is, with HTTP.
   */
  public QcloudStorageApiImpl(
          String secretId, String secretKey, String region, String bucket, String domain) {
    this.secretId = secretId;
    this.secretKey = secretKey;
    this.region = region;
    this.bucket = bucket;
    this.domain = domain;
    this.httpProtocol = HTTP;
  }

  public QcloudStorageApiImpl(
      String secretId,
      String secretKey,
      String region,
      String bucket,
      String domain,
      String httpProtocol) {
    this.secretId = secretId;
    this.secretKey = secretKey;
    this.region = region;
    this.bucket = bucket;
    this.domain = domain;
    this.httpProtocol = httpProtocol;
  }

  /**
   * Each call builds a new client from the secret pair and region, and every caller shuts it down in finally.
   */
  private COSClient buildClient() {
    COSCredentials cred = new BasicCOSCredentials(secretId, secretKey);
    // Only the region name selects where requests go; neither domain nor httpProtocol affects the
    // client.
    ClientConfig clientConfig = new ClientConfig(new Region(region));
    return new COSClient(cred, clientConfig);
  }

  @Override
  public String getBucket() {
    return bucket;
  }

  @Override
  public String getDomain() {
    return this.domain;
  }

  @Override
  public void setDomain(String domain) {
    this.domain = domain;
  }

  @Override
  public String getBaseUrl() {
    return httpProtocol + domain;
  }

  @Override
  public void upload(String objectKey, byte[] data) {
    // Reuses the stream upload through an in-memory stream; a null array fails with
    // NullPointerException.
    upload(objectKey, new ByteArrayInputStream(data));
  }

  @Override
  public void upload(String objectKey, File file) {
    // A missing or unreadable file becomes a BaseException before any client is built, and this
    // method closes the stream it opened once the upload returns or throws.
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
    COSClient cosClient = buildClient();
    // The metadata stays empty, so the request supplies no content length or type.
    ObjectMetadata metadata = new ObjectMetadata();
    PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, objectKey, inputStream, metadata);
    try {
      cosClient.putObject(putObjectRequest);
    } finally {
      // Only the client is shut down; the caller's stream stays open.
      cosClient.shutdown();
    }
  }

  @Override
  public boolean exist(String objectKey) {
    COSClient cosClient = buildClient();
    boolean found = false;
    try {
      found = cosClient.doesObjectExist(this.bucket, objectKey);
    } finally {
      cosClient.shutdown();
    }
    return found;
  }

  @Override
  public void delete(String objectKey) {
    COSClient cosClient = buildClient();
    try {
      cosClient.deleteObject(this.bucket, objectKey);
    } finally {
      cosClient.shutdown();
    }
  }

  @Override
  public String getObjectUrl(String objectKey) {
    return getBaseUrl() + "/" + objectKey;
  }

  @Override
  public PostPolicyVo generatePostPolicy(String dir) {
    // Always throws, so direct-upload requests cannot be served by this provider.
    throw new BaseException("不支持服务端签名直传");
  }
}
