package com.zalriza.boot.mapper;

import java.util.List;

public interface BaseVoMapper<Bo, Vo> {
    /**
     * Despite its name, the parameter is a Bo.
     */
    Vo boToVo(Bo form);

    List<Vo> boToVo(List<Bo> boList);
}
