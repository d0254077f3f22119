package com.zalriza.boot.crud;

import com.zalriza.boot.crud.entity.CrudItem;
import com.zalriza.boot.crud.param.cruditem.CrudItemCreateParam;
import com.zalriza.boot.crud.param.cruditem.CrudItemQueryParam;
import com.zalriza.boot.crud.param.cruditem.CrudItemUpdateParam;
import com.zalriza.boot.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class CrudItemService extends BaseServiceImpl<CrudItem, CrudItemBo, CrudItemCreateParam, CrudItemUpdateParam,
        CrudItemQueryParam, CrudItemEntityMapper, CrudItemDao> {
}
