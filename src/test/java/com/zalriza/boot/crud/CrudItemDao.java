package com.zalriza.boot.crud;

import com.zalriza.boot.crud.entity.CrudItem;
import com.zalriza.boot.dao.BaseDao;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CrudItemDao extends BaseDao<CrudItem> {
}
