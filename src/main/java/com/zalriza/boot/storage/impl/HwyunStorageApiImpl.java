/*
 * Stores, checks, deletes and links objects in one OBS bucket, and issues signed post policies for
 * direct upload from a browser. Spring creates it only when stack.storage.provider is obs and
 * fills the fields from the stack.storage.obs properties; init then supplies a bucket.endpoint
 * domain and HTTP where those are blank. Each operation builds its own ObsClient and releases it
 * through close in finally, so calls share nothing. The byte-array and file uploads end in the
 * stream upload, and URLs are httpProtocol plus domain plus the key.
 */
package com.zalriza.boot.storage.impl;

import cn.hutool.core.io.IoUtil;

import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.model.PostSignatureRequest;
import com.obs.services.model.PostSignatureResponse;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.storage.ObjectStorageApi;
import com.zalriza.boot.vo.PostPolicyVo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/** HwYun对象储存API */
@Component("hwyunStorageApi")
@ConditionalOnProperty(prefix = "stack.storage", name = "provider", havingValue = "obs")
public class HwyunStorageApiImpl implements ObjectStorageApi {
  private static final Logger log = LoggerFactory.getLogger(HwyunStorageApiImpl.class);

  @Value("${stack.storage.obs.accessKey}")
  private String accessKey;

  @Value("${stack.storage.obs.secretKey}")
  private String secretKey;

  @Value("${stack.storage.obs.endpoint}")
  private String endpoint;

  @Value("${stack.storage.obs.bucket}")
  private String bucket;

  /**
   * The empty default lets this property be left out; init then derives bucket.endpoint.
   */
  @Value("${stack.storage.obs.domain:}")
  private String domain;

  /**
   * Joined directly before host names, so it must carry the scheme separator, as HTTP does.
   */
  @Value("${stack.storage.obs.httpProtocol:}")
  private String httpProtocol;

  // 过期时间
  private String policyExpireTime = "90000";

  public HwyunStorageApiImpl() {}

  /**
   * Derives the domain as bucket.endpoint with HTTP; for example, bucket b and endpoint e give
   * b.e.
   */
  public HwyunStorageApiImpl(String accessKey, String secretKey, String endpoint, String bucket) {
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.domain = bucket + "." + endpoint;
    this.httpProtocol = HTTP;
  }

  public HwyunStorageApiImpl(
      String accessKey, String secretKey, String endpoint, String bucket, String domain) {
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.domain = domain;
    this.httpProtocol = HTTP;
  }

  public HwyunStorageApiImpl(
      String accessKey,
      String secretKey,
      String endpoint,
      String bucket,
      String domain,
      String httpProtocol) {
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.domain = domain;
    this.httpProtocol = httpProtocol;
  }

  /**
   * Runs after property injection and fills only blank values, so a domain or protocol that was
   * given explicitly is kept.
   */
  @PostConstruct
  public void init() {
    if (StringUtils.isBlank(domain)) {
      domain = bucket + "." + endpoint;
    }
    if (StringUtils.isBlank(httpProtocol)) {
      httpProtocol = HTTP;
    }
    log.info("OBS init success, accessKey is {}", accessKey);
  }

  private ObsClient buildClient() {
    ObsConfiguration config = new ObsConfiguration();
    // Socket reads wait up to 30000 ms (30 s), and connection setup waits up to 10000 ms (10 s).
    config.setSocketTimeout(30000);
    config.setConnectionTimeout(10000);
    // The endpoint is passed without httpProtocol; the protocol shapes only the URLs this class
    // returns.
    config.setEndPoint(endpoint);
    return new ObsClient(accessKey, secretKey, config);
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
    // method closes the stream it opened after the upload returns or throws.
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
    ObsClient obsClient = buildClient();
    try {
      // The stream belongs to the caller and is not closed here.
      obsClient.putObject(this.bucket, objectKey, inputStream);
    } finally {
      close(obsClient);
    }
  }

  @Override
  public boolean exist(String objectKey) {
    ObsClient obsClient = buildClient();
    boolean found = false;
    try {
      found = obsClient.doesObjectExist(this.bucket, objectKey);
    } finally {
      close(obsClient);
    }
    return found;
  }

  @Override
  public void delete(String objectKey) {
    ObsClient obsClient = buildClient();
    try {
      obsClient.deleteObject(this.bucket, objectKey);
    } finally {
      close(obsClient);
    }
  }

  @Override
  public String getObjectUrl(String objectKey) {
    return getBaseUrl() + "/" + objectKey;
  }

  @Override
  public PostPolicyVo generatePostPolicy(String dir) {
    ObsClient obsClient = buildClient();
    PostPolicyVo postPolicyVo = null;
    try {
      // 90000 s × 1000 = 90,000,000 ms, so the policy expires 25 hours after this call.
      long expireTime = Long.parseLong(policyExpireTime);
      long expireEndTime = System.currentTimeMillis() + expireTime * 1000;
      Date expiration = new Date(expireEndTime);
      PostSignatureRequest postSignatureRequest = new PostSignatureRequest();
      postSignatureRequest.setExpiryDate(expiration);
      List<String> conditions = new ArrayList<String>();
      // Each condition is a raw JSON fragment; this one ties the signature to this bucket.
      conditions.add("{\"bucket\":\"" + bucket + "\"}");
      if (StringUtils.isNotBlank(dir)) {
        // 转义目录中的JSON特殊字符
        String escapedDir = dir.replace("\\", "\\\\").replace("\"", "\\\"");
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: a"b becomes a\"b, and a\b becomes a\\b.
        conditions.add("[\"starts-with\",\"$key\",\"" + escapedDir + "\"]");
      }
      postSignatureRequest.setConditions(conditions);
      // The policy and signature are taken from the SDK response as they are.
      PostSignatureResponse postSignatureResponse =
          obsClient.createPostSignature(postSignatureRequest);

      // Uses bucket.endpoint rather than domain as the post target.
      String host = httpProtocol + bucket + "." + endpoint;

      postPolicyVo = new PostPolicyVo();
      postPolicyVo.setAccessKeyId(accessKey);
      postPolicyVo.setPolicy(postSignatureResponse.getPolicy());
      postPolicyVo.setSignature(postSignatureResponse.getSignature());
      postPolicyVo.setDir(dir);
      postPolicyVo.setHost(host);
      // Expire is given in seconds since the epoch, converted from the millisecond end time.
      postPolicyVo.setExpire(String.valueOf(expireEndTime / 1000));
    } catch (Exception ex) {
      // Any failure reaches the caller, which would otherwise get no policy.
      throw new BaseException(ex);
    } finally {
      close(obsClient);
    }
    return postPolicyVo;
  }

  /**
   * Logs a failed close instead of throwing, so it cannot replace the result or exception of the
   * operation whose finally calls it.
   */
  private void close(ObsClient obsClient) {
    try {
      obsClient.close();
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }
}
