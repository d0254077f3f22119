/*
 * Declares no methods of its own; its operations are inherited from BaseDao<Note>, and @Mapper
 * registers it with MyBatis.
 */
package com.zalriza.example.dao;

import com.zalriza.boot.dao.BaseDao;
import com.zalriza.example.entity.Note;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface NoteDao extends BaseDao<Note> {
}
