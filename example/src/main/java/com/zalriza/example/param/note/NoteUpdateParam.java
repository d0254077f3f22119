/*
 * Update input, where id selects the row and version feeds the optimistic-lock check.
 */
package com.zalriza.example.param.note;

import lombok.Data;

@Data
public class NoteUpdateParam {
    private Long id;
    private Long version;
    private String title;
    private String content;
}
