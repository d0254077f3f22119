/*
 * Reads the logged-in user from the principal of the current Shiro subject.
 */
package com.zalriza.boot.util;

import com.zalriza.boot.bean.CurrentUser;

import org.apache.shiro.SecurityUtils;

public class ShiroUtil {

    /**
     * 获取当前用户
     *
     * @return
     */
    public static CurrentUser getCurrentUser() {
        return (CurrentUser) SecurityUtils.getSubject().getPrincipal();
    }

    /**
     * 获取当前用户id
     *
     * @return
     */
    public static Long getCurrentUserId() {
        CurrentUser currentUser = (CurrentUser) SecurityUtils.getSubject().getPrincipal();
        // Returns null instead of failing when the subject has no principal.
        return currentUser != null ? currentUser.getId() : null;
    }

}
