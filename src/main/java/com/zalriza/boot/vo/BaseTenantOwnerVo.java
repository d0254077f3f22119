/*
 * Adds the same creator and updater ID and name fields as BaseOwnerVo, but on top of BaseTenantVo,
 * so tenant-scoped view objects inherit them.
 */
package com.zalriza.boot.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public abstract class BaseTenantOwnerVo extends BaseTenantVo {
    @ApiModelProperty("创建人")
    private Long createBy;
    @ApiModelProperty("创建人姓名")
    private String createByName;
    @ApiModelProperty("更新人")
    private Long updateBy;
    @ApiModelProperty("更新人姓名")
    private String updateByName;
}
