/*
 * Stores, checks, deletes and links objects in one Kodo bucket. Spring creates it only when
 * stack.storage.provider is kodo, and it reads every field from stack.storage.kodo properties,
 * none of which has a default. Each operation builds a configuration with automatic region
 * detection and an Auth from the key pair. Uploads go through UploadManager with a per-key token,
 * while exist and delete use BucketManager. The byte-array and file uploads end in the stream
 * upload, URLs are httpProtocol plus domain plus the key, and signed direct upload is not offered.
 */
package com.zalriza.boot.storage.impl;

import cn.hutool.core.io.IoUtil;

import com.qiniu.common.QiniuException;
import com.qiniu.http.Response;
import com.qiniu.storage.BucketManager;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.storage.model.DefaultPutRet;
import com.qiniu.storage.model.FileInfo;
import com.qiniu.util.Auth;
import com.qiniu.util.StringMap;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.storage.ObjectStorageApi;
import com.zalriza.boot.util.JsonUtil;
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

/** 七牛云kodo对象储存API */
@Component("qiniuStorageApi")
@ConditionalOnProperty(prefix = "stack.storage", name = "provider", havingValue = "kodo")
public class QiniuStorageApiImpl implements ObjectStorageApi {
  private static final Logger log = LoggerFactory.getLogger(QiniuStorageApiImpl.class);

  @Value("${stack.storage.kodo.accessKey}")
  private String accessKey;

  @Value("${stack.storage.kodo.secretKey}")
  private String secretKey;

  @Value("${stack.storage.kodo.endpoint}")
  private String endpoint;

  @Value("${stack.storage.kodo.bucket}")
  private String bucket;

  @Value("${stack.storage.kodo.domain}")
  private String domain;

  @Value("${stack.storage.kodo.httpProtocol}")
  private String httpProtocol;

  public QiniuStorageApiImpl() {}

  /**
   * No constructor derives the domain, so it must always be given.
   */
  public QiniuStorageApiImpl(
      String accessKey, String secretKey, String endpoint, String bucket, String domain) {
    this.accessKey = accessKey;
    this.secretKey = secretKey;
    this.endpoint = endpoint;
    this.bucket = bucket;
    this.domain = domain;
    this.httpProtocol = HTTP;
  }

  public QiniuStorageApiImpl(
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
    // A missing or unreadable file becomes a BaseException, and this method closes the stream it
    // opened after the upload returns or throws.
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
    // autoRegion lets the SDK find the bucket's region, so no configured region or endpoint is
    // needed here.
    Configuration cfg = new Configuration(Region.autoRegion());
    UploadManager uploadManager = new UploadManager(cfg);
    Auth auth = Auth.create(accessKey, secretKey);
    // The token is scoped to this bucket and key and is valid for 3600 s; insertOnly set to 1
    // makes it accept only keys that do not exist yet.
    String upToken = auth.uploadToken(bucket, objectKey, 3600, new StringMap().put("insertOnly", 1));
    Response response = null;
    try {
      // The two null arguments pass no extra parameters and no MIME type.
      response = uploadManager.put(inputStream, objectKey, upToken,null, null);
      //解析上传成功的结果
      DefaultPutRet putRet = JsonUtil.readValue(response.bodyString(), DefaultPutRet.class);
      System.out.println(putRet.key);
      System.out.println(putRet.hash);
    } catch (QiniuException ex) {
      // Only a QiniuException is wrapped into a BaseException; the stream is left for the caller
      // to close.
      throw new BaseException(ex);
    }
  }

  @Override
  public boolean exist(String objectKey) {
    Configuration cfg = new Configuration(Region.autoRegion());
    Auth auth = Auth.create(accessKey, secretKey);
    BucketManager bucketManager = new BucketManager(auth, cfg);
    boolean found = false;
    try {
      // A missing key (612) is logged and the method returns false; any other failure is thrown.
      FileInfo fileInfo = bucketManager.stat(bucket, objectKey);
      // found starts as false, so the tolerated error path returns false.
      found = fileInfo != null;
    } catch (QiniuException ex) {
      if (ex.code() != 612) {
        throw new BaseException(ex);
      }
      log.error(ex.getMessage(), ex);
    }
    return found;
  }

  @Override
  public void delete(String objectKey) {
    Configuration cfg = new Configuration(Region.autoRegion());
    Auth auth = Auth.create(accessKey, secretKey);
    BucketManager bucketManager = new BucketManager(auth, cfg);
    try {
      // Deleting a key that is already gone ends quietly, so repeated deletes do no harm.
      bucketManager.delete(bucket, objectKey);
    } catch (QiniuException ex) {
      // A missing key (612) is logged and not rethrown; any other failure is thrown.
      if (ex.code() != 612) {
        throw new BaseException(ex);
      }
      log.error(ex.getMessage(), ex);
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
