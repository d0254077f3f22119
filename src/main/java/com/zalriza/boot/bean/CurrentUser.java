/*
 * Logged-in user held as the Shiro principal. It carries the token id, identity and tenant, along
 * with the sets of role names and permission names.
 */
package com.zalriza.boot.bean;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前登录用户, Shiro 的主体
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CurrentUser {
    private String jti;
    private Long id;
    private Integer type;
    private String name;
    private Long tenantId;
    private Set<String> roles;
    private Set<String> permissions;
}
