/*
 * Evaluates SpEL expressions against a method call. Parameter names found in the method's local
 * variable table become #variables bound to the call's arguments, and one shared parser handles
 * every expression. A failure returns the supplied default, or rethrows when that default is null.
 */
package com.zalriza.boot.util;

import java.lang.reflect.Method;

import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpelUtil {

    private static final SpelExpressionParser PARSER = new SpelExpressionParser();

    private static final LocalVariableTableParameterNameDiscoverer DISCOVERER = new LocalVariableTableParameterNameDiscoverer();

    public static EvaluationContext getEvaluationContext(Method method, Object[] arguments) {
        // Names pair with arguments by position: a method (Long id, String name) called with (7,
        // "a") gives #id = 7 and #name = "a".
        String[] params = DISCOVERER.getParameterNames(method);
        EvaluationContext context = new StandardEvaluationContext();
        for (int i = 0; i < params.length; i++) {
            context.setVariable(params[i], arguments[i]);
        }
        return context;
    }

    public static <T> T parseSpel(Method method, Object[] arguments, String spel, Class<T> clazz, T defaultResult) {
        EvaluationContext context = getEvaluationContext(method, arguments);
        return parseSpel(context, spel, clazz, defaultResult);
    }

    public static <T> T parseSpel(EvaluationContext context, String spel, Class<T> clazz, T defaultResult) {
        Expression expression = null;
        try {
            expression = PARSER.parseExpression(spel);
            // Both the parse step and the conversion to clazz can throw; either lands in the
            // catch.
            return expression.getValue(context, clazz);
        } catch (Exception ex) {
            // A null default means there is no fallback, so the parse or evaluation error
            // propagates.
            if (defaultResult == null) {
                throw ex;
            }
            return defaultResult;
        }
    }

}
