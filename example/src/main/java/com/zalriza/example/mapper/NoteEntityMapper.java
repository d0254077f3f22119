/*
 * Converts between Note entities, NoteBo objects and the three note parameter types. Every
 * conversion is a Hutool BeanUtil copy that matches properties by name, so a property only on one
 * side is dropped silently.
 */
package com.zalriza.example.mapper;

import com.zalriza.boot.mapper.BaseEntityMapper;
import com.zalriza.example.bo.NoteBo;
import com.zalriza.example.entity.Note;
import com.zalriza.example.param.note.NoteCreateParam;
import com.zalriza.example.param.note.NoteQueryParam;
import com.zalriza.example.param.note.NoteUpdateParam;

import cn.hutool.core.bean.BeanUtil;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NoteEntityMapper implements BaseEntityMapper<Note, NoteBo, NoteCreateParam, NoteUpdateParam, NoteQueryParam> {

    @Override
    public NoteBo entityToBo(Note note) {
        return BeanUtil.copyProperties(note, NoteBo.class);
    }

    @Override
    public List<NoteBo> entityToBo(List<Note> noteList) {
        // Copies each element into a new NoteBo list, keeping the input order.
        return BeanUtil.copyToList(noteList, NoteBo.class);
    }

    @Override
    public Note paramToCreateEntity(NoteCreateParam param) {
        return BeanUtil.copyProperties(param, Note.class);
    }

    @Override
    public Note paramToUpdateEntity(NoteUpdateParam param) {
        // The id and version from NoteUpdateParam reach the entity, where the update SQL uses them
        // as the key and the optimistic-lock check.
        return BeanUtil.copyProperties(param, Note.class);
    }

    @Override
    public Note paramToQueryEntity(NoteQueryParam param) {
        // Only properties whose names match a Note property are copied, so anything else on the
        // query param is not carried into the entity.
        return BeanUtil.copyProperties(param, Note.class);
    }
}
