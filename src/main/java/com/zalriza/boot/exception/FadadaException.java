/*
 * Carries an external interface error: the message goes to BaseException while fddCode keeps the
 * remote code. Lombok equals and hashCode compare fddCode only, and toString also prints
 * superclass state.
 */
package com.zalriza.boot.exception;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description : 法大大接口异常
 */
@Data
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = true)
public class FadadaException extends BaseException {
    private String fddCode;

    public FadadaException() {
        super();
    }

    public FadadaException(String errMsg) {
        super(errMsg);
    }

    public FadadaException(String fddCode, String errMsg) {
        super(errMsg);
        this.fddCode = fddCode;
    }
}
