/*
 * Stores, checks, deletes and links objects in one OSS bucket, and issues signed policies that let
 * a browser post files straight to that bucket. Spring creates it only when stack.storage.provider
 * is oss, and fills the fields from the stack.storage.oss properties; the constructors are for
 * callers that build it by hand. Every storage call builds a fresh client from the endpoint and
 * key pair and shuts it down in finally, so calls share no client. The byte-array and file uploads
 * both end in the stream upload. Public URLs come from httpProtocol plus domain, while the
 * post-policy host is built from bucket and endpoint.
 */
package com.zalriza.boot.storage.impl;

import cn.hutool.core.io.IoUtil;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PolicyConditions;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.storage.ObjectStorageApi;
import com.zalriza.boot.vo.PostPolicyVo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Date;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/** Aliyun对象储存API */
@Component("aliyunStorageApi")
@ConditionalOnProperty(prefix = "stack.storage", name = "provider", havingValue = "oss")
public class AliyunStorageApiImpl implements ObjectStorageApi {
  private static final Logger log = LoggerFactory.getLogger(AliyunStorageApiImpl.class);

  @Value("${stack.storage.oss.accessKeyId}")
  private String accessKeyId;

  @Value("${stack.storage.oss.accessKeySecret}")
  private String accessKeySecret;

  @Value("${stack.storage.oss.endpoint}")
  private String endpoint;

  @Value("${stack.storage.oss.bucket}")
  private String bucket;

  /**
   * The empty default lets this property be left out; init then derives bucket.endpoint.
   */
  @Value("${stack.storage.oss.domain:}")
  private String domain;

  /**
   * Must include the scheme separator, as HTTP does, because it is joined directly before endpoint
   * and domain; when empty, init falls back to HTTP.
   */
  @Value("${stack.storage.oss.httpProtocol:}")
  private String httpProtocol;

  // 授权过期时间
  private String policyExpireTime = "90000";

  public AliyunStorageApiImpl() {}

  /**
   * Derives the domain as bucket.endpoint and uses plain HTTP; for example, bucket b and endpoint
   * e give the domain b.e.
   */
  public AliyunStorageApiImpl(
      String accessKeyId, String accessKeySecret, String endpoint, String bucket) {
    this.accessKeyId = accessKeyId;
    this.accessKeySecret = accessKeySecret;
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.domain = bucket + "." + endpoint;
    this.httpProtocol = HTTP;
  }

  public AliyunStorageApiImpl(
      String accessKeyId, String accessKeySecret, String endpoint, String bucket, String domain) {
    this.accessKeyId = accessKeyId;
    this.accessKeySecret = accessKeySecret;
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.domain = domain;
    this.httpProtocol = HTTP;
  }

  public AliyunStorageApiImpl(
      String accessKeyId,
      String accessKeySecret,
      String endpoint,
      String bucket,
      String domain,
      String httpProtocol) {
    this.accessKeyId = accessKeyId;
    this.accessKeySecret = accessKeySecret;
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.domain = domain;
    this.httpProtocol = httpProtocol;
  }

  /**
   * Runs after property injection and fills only blank values, so a domain or protocol that was
   * given explicitly is kept. Instances built by hand are not Spring beans, so their constructors
   * set both fields themselves.
   */
  @PostConstruct
  public void init() {
    if (StringUtils.isBlank(domain)) {
      domain = bucket + "." + endpoint;
    }
    if (StringUtils.isBlank(httpProtocol)) {
      httpProtocol = HTTP;
    }
    log.info("OSS init success, accessKeyId is {}", accessKeyId);
  }

  private OSS buildClient() {
    ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
    // CNAME support lets the endpoint be a custom domain bound to the bucket.
    conf.setSupportCname(true);
    // The endpoint carries no scheme of its own, so httpProtocol decides whether the client uses
    // HTTP or HTTPS.
    return new OSSClientBuilder()
            .build(httpProtocol + endpoint, accessKeyId, accessKeySecret, conf);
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
    // Wrapping the array in an in-memory stream reuses the stream upload; a null array fails here
    // with NullPointerException.
    upload(objectKey, new ByteArrayInputStream(data));
  }

  @Override
  public void upload(String objectKey, File file) {
    // A missing or unreadable file becomes a BaseException before any client is built. This method
    // closes the stream it opens, whether the upload returns or throws.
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
    OSS ossClient = buildClient();
    // Because overwriting is forbidden, an upload to a key that already exists fails at the
    // service, so replacing an object needs a delete first.
    ObjectMetadata metadata = new ObjectMetadata();
    // 禁止文件覆盖
    metadata.setHeader("x-oss-forbid-overwrite", "true");
    try {
      // The caller's stream is not closed here; only the file overload closes the stream it
      // opened.
      ossClient.putObject(this.bucket, objectKey, inputStream, metadata);
    } finally {
      ossClient.shutdown();
    }
  }

  @Override
  public boolean exist(String objectKey) {
    OSS ossClient = buildClient();
    boolean found = false;
    try {
      found = ossClient.doesObjectExist(this.bucket, objectKey);
    } finally {
      ossClient.shutdown();
    }
    return found;
  }

  @Override
  public void delete(String objectKey) {
    OSS ossClient = buildClient();
    try {
      ossClient.deleteObject(this.bucket, objectKey);
    } finally {
      ossClient.shutdown();
    }
  }

  @Override
  public String getObjectUrl(String objectKey) {
    return getBaseUrl() + "/" + objectKey;
  }

  @Override
  public PostPolicyVo generatePostPolicy(String dir) {
    OSS ossClient = buildClient();
    PostPolicyVo postPolicyVo = null;
    try {
      // 90000 seconds times 1000 gives 90,000,000 ms, so the policy expires 25 hours after this
      // call.
      long expireTime = Long.parseLong(policyExpireTime);
      long expireEndTime = System.currentTimeMillis() + expireTime * 1000;
      Date expiration = new Date(expireEndTime);
      PolicyConditions policyConds = new PolicyConditions();
      // Limits each posted file to between 0 and 1048576000 bytes, which is 1000 × 1048576.
      policyConds.addConditionItem(
          PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 1048576000); // 1000mb
      // A blank dir adds no key condition, so the policy then allows any key in the bucket.
      if (StringUtils.isNotBlank(dir)) {
        policyConds.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, dir);
      }

      // policy规则
      String postPolicy = ossClient.generatePostPolicy(expiration, policyConds);
      // The form needs the policy JSON as Base64 of its UTF-8 bytes, while the signature is
      // computed over the plain policy text.
      byte[] binaryData = postPolicy.getBytes("utf-8");
      String encodedPolicy = BinaryUtil.toBase64String(binaryData);
      String postSignature = ossClient.calculatePostSignature(postPolicy);
      // Uses bucket.endpoint rather than domain, so a custom domain does not change where the
      // browser posts.
      String host = httpProtocol + bucket + "." + endpoint;

      postPolicyVo = new PostPolicyVo();
      postPolicyVo.setAccessKeyId(accessKeyId);
      postPolicyVo.setPolicy(encodedPolicy);
      postPolicyVo.setSignature(postSignature);
      postPolicyVo.setDir(dir);
      postPolicyVo.setHost(host);
      // Expire is sent in seconds since the epoch, converted from the millisecond end time.
      postPolicyVo.setExpire(String.valueOf(expireEndTime / 1000));
    } catch (Exception ex) {
      // Any failure reaches the caller, which would otherwise get no policy.
      throw new BaseException(ex);
    } finally {
      ossClient.shutdown();
    }
    return postPolicyVo;
  }
}
