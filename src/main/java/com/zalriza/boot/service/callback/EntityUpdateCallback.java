/*
 * Optional before and after update hooks; both default to doing nothing.
 */
package com.zalriza.boot.service.callback;

public interface EntityUpdateCallback<Entity> {

    default void beforeUpdate(Entity entity) {
    }

    default void afterUpdate(Entity entity) {
    }
}
