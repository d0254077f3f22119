/*
 * Optional before and after creation hooks; both default to doing nothing.
 */
package com.zalriza.boot.service.callback;

public interface EntityCreateCallback<Entity> {

    default void beforeCreate(Entity entity) {
    }

    default void afterCreate(Entity entity) {
    }
}
