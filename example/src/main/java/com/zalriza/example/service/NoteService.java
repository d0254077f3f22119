/*
 * Note service with no code of its own. Binding BaseServiceImpl's type parameters to the note
 * entity, business object, parameter types, NoteEntityMapper and NoteDao gives it the create,
 * query and queryPage methods that NoteController calls.
 */
package com.zalriza.example.service;

import com.zalriza.boot.service.impl.BaseServiceImpl;
import com.zalriza.example.bo.NoteBo;
import com.zalriza.example.dao.NoteDao;
import com.zalriza.example.entity.Note;
import com.zalriza.example.mapper.NoteEntityMapper;
import com.zalriza.example.param.note.NoteCreateParam;
import com.zalriza.example.param.note.NoteQueryParam;
import com.zalriza.example.param.note.NoteUpdateParam;

import org.springframework.stereotype.Service;

@Service
public class NoteService extends BaseServiceImpl<Note, NoteBo, NoteCreateParam, NoteUpdateParam, NoteQueryParam,
        NoteEntityMapper, NoteDao> {
}
