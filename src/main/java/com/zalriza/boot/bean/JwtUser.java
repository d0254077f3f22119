package com.zalriza.boot.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JWT 主体, 以 JSON 存于 token 的 subject
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JwtUser {
    private Long id;
    private Integer type;
    private String name;
}
