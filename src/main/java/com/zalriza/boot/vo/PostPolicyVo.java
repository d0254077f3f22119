/*
 * Holds what a client needs to upload straight to object storage with a form post signed by the
 * server: key ID, policy, signature, target directory, host, expiry and object ACL.
 */
package com.zalriza.boot.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("服务端签名直传策略")
public class PostPolicyVo {
    @ApiModelProperty("秘钥ID")
    private String accessKeyId;

    @ApiModelProperty("策略")
    private String policy;

    @ApiModelProperty("签名")
    private String signature;

    /**
     * Directory prefix under which the uploaded object is to be stored.
     */
    @ApiModelProperty("目录")
    private String dir;

    @ApiModelProperty("服务器地址")
    private String host;

    /**
     * Declared as a String, not a number, so it serializes as text.
     */
    @ApiModelProperty("失效秒数")
    private String expire;

    @ApiModelProperty("在请求头中指定Object的访问权限。\n" +
            "当请求头和文件表单域中同时指定x-oss-object-acl时，文件表单域中设置的访问权限的优先级高于请求中设置的访问权限。\n\n" +
            "取值：\n" +
            "default（默认）：Object遵循所在存储空间的访问权限。\n" +
            "private：Object是私有资源。只有Object的拥有者和授权用户有该Object的读写权限，其他用户没有权限操作该Object。\n" +
            "public-read：Object是公共读资源。只有Object的拥有者和授权用户有该Object的读写权限，其他用户只有该Object的读权限。请谨慎使用该权限。\n" +
            "public-read-write：Object是公共读写资源。所有用户都有该Object的读写权限。请谨慎使用该权限。")
    private String acl;
}
