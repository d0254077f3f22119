/*
 * Result of issuing a token: its jti and the encoded token string.
 */
package com.zalriza.boot.bean;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JwtCreateResult {
    private String jti;
    private String token;
}
