package com.zalriza.boot.storage;

import com.zalriza.boot.vo.PostPolicyVo;

import java.io.File;
import java.io.InputStream;

/** 对象存储接口 */
public interface ObjectStorageApi {
  String HTTP = "http://";
  String HTTPS = "https://";

  String getBucket();

  String getDomain();

  void setDomain(String domain);

  /**
   * Base URL has no trailing slash; object URLs add "/" before the key.
   */
  String getBaseUrl();

  /**
   * 上传对象
   *
   * @param objectKey 对象key
   * @param data 对象二进制数组
   */
  void upload(String objectKey, byte[] data);

  /**
   * 上传对象
   *
   * @param objectKey 对象key
   * @param file 文件对象
   */
  void upload(String objectKey, File file);

  /**
   * 上传对象
   *
   * @param objectKey 对象key
   * @param inputStream 数据流
   */
  void upload(String objectKey, InputStream inputStream);

  /**
   * 对象是否存在
   *
   * @param objectKey 对象key
   */
  boolean exist(String objectKey);

  /**
   * 删除对象
   *
   * @param objectKey 对象Key
   */
  void delete(String objectKey);

  /**
   * 获取文件地址
   *
   * @param objectKey 对象key
   */
  String getObjectUrl(String objectKey);

  /**
   * 签名直传授权信息
   *
   * @param dir 上传目录
   * @return 授权信息
   */
  PostPolicyVo generatePostPolicy(String dir);
}
