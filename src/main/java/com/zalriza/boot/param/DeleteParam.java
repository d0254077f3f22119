/*
 * Key of the row to delete and the user to record as deleter.
 */
package com.zalriza.boot.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeleteParam {
    private Long id;
    private Long userId;
}
