/*
 * Hashes passwords with salted SHA-256 over two iterations using Shiro, and verifies a plain
 * password by rehashing it and comparing hex strings.
 */
package com.zalriza.boot.util;

import org.apache.shiro.crypto.hash.SimpleHash;
import org.apache.shiro.util.ByteSource;

public class PasswordUtil {

    /**
     * 设置hash算法迭代次数
     */
    private final static int hashIterations = 2;

    /**
     * 设置hash算法名称
     */
    private final static String algorithmName = "SHA-256";

    /**
     * 获取加密之后的符串
     *
     * @param sourcePwd
     * @param salt
     * @return
     */
    public static String encode(String sourcePwd, String salt) {
        // The salt bytes come from the salt string. Changing the algorithm, the iteration count or
        // the salt makes stored hashes stop matching.
        return new SimpleHash(algorithmName, sourcePwd,
                ByteSource.Util.bytes(salt), hashIterations).toHex();
    }

    /**
     * 验证密码是否一致
     *
     * @param sourcePwd
     * @param encodedPwd
     * @param salt
     * @return
     */
    public static boolean verify(String sourcePwd, String encodedPwd, String salt) {
        // This is an exact, case-sensitive compare against lowercase hex.
        return encode(sourcePwd, salt).equals(encodedPwd);
    }

}
