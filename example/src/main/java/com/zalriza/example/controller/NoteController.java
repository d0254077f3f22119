/*
 * Maps the /notes HTTP endpoints to NoteService. Each handler passes its input to the service
 * unchanged and wraps the result with ResultUtil.success, so failures surface as exceptions from
 * the service rather than as codes built here.
 */
package com.zalriza.example.controller;

import com.zalriza.boot.param.IdParam;
import com.zalriza.boot.response.PageData;
import com.zalriza.boot.response.ResponseResult;
import com.zalriza.boot.util.ResultUtil;
import com.zalriza.example.bo.NoteBo;
import com.zalriza.example.param.note.NoteCreateParam;
import com.zalriza.example.param.note.NoteQueryParam;
import com.zalriza.example.service.NoteService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Create, read and page notes through the library's BaseServiceImpl.
 */
@RestController
@RequestMapping("/notes")
public class NoteController {

    @Autowired
    private NoteService noteService;

    @PostMapping
    public ResponseResult<Long> create(@RequestBody NoteCreateParam param) {
        // The JSON body binds to NoteCreateParam, and the reply's data is the Long that
        // NoteService.create returns.
        return ResultUtil.success(noteService.create(param));
    }

    @GetMapping("/{id}")
    public ResponseResult<NoteBo> query(@PathVariable Long id) {
        // The service's query takes an IdParam rather than a bare Long, so the path id is wrapped
        // before the call.
        return ResultUtil.success(noteService.query(new IdParam(id)));
    }

    /**
     * pageNum, pageSize and title (a part of it) as query parameters
     */
    @GetMapping
    public ResponseResult<PageData<NoteBo>> page(NoteQueryParam param) {
        // There is no @RequestBody here, so Spring fills NoteQueryParam from the request's
        // query-string parameters by property name.
        return ResultUtil.success(noteService.queryPage(param));
    }
}
