/*
 * Runs Bean Validation on an object and turns the first violation into an ArgumentException
 * carrying that violation's message. On success it returns true, so the result is never false.
 */
package com.zalriza.boot.component;

import com.zalriza.boot.exception.ArgumentException;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValidatorComponent {

    private static final Logger log = LoggerFactory.getLogger(ValidatorComponent.class);

    @Autowired
    private Validator validator;

    public boolean validate(Object param) {
        Set<ConstraintViolation<Object>> violations = validator.validate(param);
        if (CollectionUtils.isNotEmpty(violations)) {
            // Set iteration order is unspecified, so when there are several violations, which
            // message gets reported can vary.
            throw new ArgumentException(violations.iterator().next().getMessage());
        }
        return true;
    }

}
