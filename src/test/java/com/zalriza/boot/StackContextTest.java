/*
 * Boots the test application with default settings and checks that a Shiro Realm bean exists and
 * that IdComponent hands out increasing ids.
 */
package com.zalriza.boot;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalriza.boot.component.IdComponent;

import org.apache.shiro.realm.Realm;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

@SpringBootTest(classes = StackTestApplication.class)
class StackContextTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void libraryStartsInSpringContext() {
        assertThat(context.getBean(Realm.class)).isNotNull();
        IdComponent idComponent = context.getBean(IdComponent.class);
        // The left call runs first, so the earlier id must be smaller.
        assertThat(idComponent.nextId()).isLessThan(idComponent.nextId());
    }
}
