/*
 * Maps business objects to view objects, one at a time or by list.
 */
package com.zalriza.boot.mapper;

import java.util.List;

public interface BaseVoMapper<Bo, Vo> {
    Vo boToVo(Bo bo);

    List<Vo> boToVo(List<Bo> boList);
}
