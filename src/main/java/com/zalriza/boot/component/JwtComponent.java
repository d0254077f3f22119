/*
 * Issues and verifies signed JWTs. create serializes the subject to JSON, adds a random jti, the
 * issue time, the configured issuer and an optional expiry, then signs with a key built from the
 * secret string and the configured algorithm. parse verifies the signature with the same key
 * derivation and returns the claims, so the secret and algorithm must match on both sides.
 */
package com.zalriza.boot.component;

import com.zalriza.boot.bean.JwtCreateResult;
import com.zalriza.boot.util.AssertUtil;
import com.zalriza.boot.util.CommonUtil;
import com.zalriza.boot.util.JsonUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JwtComponent {

    private static final Logger log = LoggerFactory.getLogger(JwtComponent.class);

    @Value("${stack.jwt.issuer:issuer.example}")
    private String issuer;

    @Value("${stack.jwt.secret:YOUR_JWT_SECRET}")
    private String secret;

    @Value("${stack.jwt.algorithm:HS256}")
    private String algorithm;

    @Value("${stack.jwt.ttlDays:7}")
    private int ttlDays;

    // 创建jwt
    public JwtCreateResult create(Object subject) {
        return create(subject, getTtlMillis());
    }

    // 创建jwt
    public JwtCreateResult create(Object subject, long ttlMillis) {
        // Any subject object is written as JSON, and the configured secret is used with no extra
        // claims.
        return create(JsonUtil.writeValueAsString(subject), secret, null, ttlMillis);
    }

    // 创建jwt
    public JwtCreateResult create(String subject, String secret, Map<String, Object> claims, long ttlMillis) {
        // 生成JWT的时间
        long nowMillis = System.currentTimeMillis();

        // 构建JWT
        JwtBuilder builder = Jwts.builder();

        // Custom claims go in first because setClaims replaces the whole claim set; the standard
        // fields set afterwards override any claims with the same names.
        if (claims != null) {
            builder.setClaims(claims);
        }

        // jti: JWT ID, 为JWT的唯一标识
        String jti = CommonUtil.generateUUID();

        builder.setId(jti)
                // iat: jwt的签发时间
                .setIssuedAt(new Date(nowMillis))
                // iss: jwt签发者
                .setIssuer(issuer)
                // sub(Subject): 代表这个JWT的主体，即它的所有人
                .setSubject(subject)
                // 设置签名使用的签名算法和签名使用的秘钥
                .signWith(getSignatureAlgorithm(), getSecretKeySpec(secret));

        // A zero or negative TTL adds no exp claim, so such a token never expires.
        if (ttlMillis > 0) {
            builder.setExpiration(new Date(nowMillis + ttlMillis));
        }

        return new JwtCreateResult(jti, builder.compact());
    }

    // 解析jwt
    public Claims parse(String jwt) {
        return parse(jwt, secret);
    }

    // 解析jwt
    public Claims parse(String jwt, String secret) {
        // jjwt throws on a bad signature, a malformed token or a passed exp; nothing is caught
        // here.
        return Jwts.parser()
                // 签名秘钥, 和生成的签名的秘钥一致
                .setSigningKey(getSecretKeySpec(secret))
                // 设置需要解析的jwt
                .parseClaimsJws(jwt)
                .getBody();
    }

    private SignatureAlgorithm getSignatureAlgorithm() {
        return SignatureAlgorithm.forName(algorithm);
    }

    private SecretKeySpec getSecretKeySpec(String secret) {
        // Checked for both signing and parsing, so a blank secret fails before any JWT work
        // starts.
        AssertUtil.notBlank(secret, "JWT秘钥不能为空");

        SignatureAlgorithm signatureAlgorithm = getSignatureAlgorithm();

        // 根据配置的签名算法生成key
        return new SecretKeySpec(secret.getBytes(), signatureAlgorithm.getJcaName());
    }

    private long getTtlMillis() {
        // The 24L keeps the product in long, so large day counts cannot overflow int; the default
        // of 7 days gives 604800000 ms.
        return this.ttlDays * 24L * 60 * 60 * 1000;
    }

    public int getTtlDays() {
        return ttlDays;
    }
}
