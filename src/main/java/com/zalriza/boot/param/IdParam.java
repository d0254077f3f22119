/*
 * Single primary key wrapped as a parameter object, as NoteController passes it.
 */
package com.zalriza.boot.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdParam {
    private Long id;
}
