package com.zalriza.boot.crud;

import com.zalriza.boot.bo.BaseBo;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CrudItemBo extends BaseBo {
    private String name;
    private String code;
    private Integer amount;
    private String labels;
}
