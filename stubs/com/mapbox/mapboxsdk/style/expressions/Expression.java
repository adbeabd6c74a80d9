/*
 * Stand-in for Mapbox Maps SDK v9's style Expression, because the real SDK evaluates expressions
 * in its native renderer, which cannot run here. An expression is kept as operator and arguments.
 */
package com.mapbox.mapboxsdk.style.expressions;

import java.util.Arrays;

public class Expression {

    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /** The value of a feature property. */
    public static Expression get(String key) {
        return new Expression("get", key);
    }

    @Override
    public String toString() {
        return "[\"" + operator + "\", " + Arrays.toString(arguments) + "]";
    }
}
