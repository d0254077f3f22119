package com.zalriza.boot.crud;

import com.zalriza.boot.crud.entity.CrudItem;
import com.zalriza.boot.crud.param.cruditem.CrudItemCreateParam;
import com.zalriza.boot.crud.param.cruditem.CrudItemQueryParam;
import com.zalriza.boot.crud.param.cruditem.CrudItemUpdateParam;
import com.zalriza.boot.mapper.BaseEntityMapper;

import cn.hutool.core.bean.BeanUtil;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CrudItemEntityMapper implements BaseEntityMapper<CrudItem, CrudItemBo, CrudItemCreateParam, CrudItemUpdateParam, CrudItemQueryParam> {
    public CrudItemBo entityToBo(CrudItem entity) {
        return BeanUtil.copyProperties(entity, CrudItemBo.class);
    }

    public List<CrudItemBo> entityToBo(List<CrudItem> entityList) {
        return BeanUtil.copyToList(entityList, CrudItemBo.class);
    }

    public CrudItem paramToCreateEntity(CrudItemCreateParam param) {
        return BeanUtil.copyProperties(param, CrudItem.class);
    }

    public CrudItem paramToUpdateEntity(CrudItemUpdateParam param) {
        return BeanUtil.copyProperties(param, CrudItem.class);
    }

    public CrudItem paramToQueryEntity(CrudItemQueryParam param) {
        return BeanUtil.copyProperties(param, CrudItem.class);
    }
}
