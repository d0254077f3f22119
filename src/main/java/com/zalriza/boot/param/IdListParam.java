/*
 * Holds a list of primary keys in one parameter object.
 */
package com.zalriza.boot.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdListParam {
    private List<Long> idList;
}
