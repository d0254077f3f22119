/*
 * Abstract base for view objects that adds creator and updater user IDs and display names to what
 * BaseVo provides; Lombok @Data generates the accessors.
 */
package com.zalriza.boot.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public abstract class BaseOwnerVo extends BaseVo {

    @ApiModelProperty("创建人")
    private Long createBy;
    @ApiModelProperty("创建人姓名")
    private String createByName;
    @ApiModelProperty("更新人")
    private Long updateBy;
    @ApiModelProperty("更新人姓名")
    private String updateByName;
}
