/*
 * Create input for a note, where @Unique declares that the title must not already be used.
 */
package com.zalriza.example.param.note;

import com.zalriza.boot.param.annotation.Unique;

import lombok.Data;

@Data
@Unique(fields = "title", message = "title already used")
public class NoteCreateParam {
    private String title;
    private String content;
}
