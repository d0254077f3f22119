/*
 * Drives the ApiLog, ParamValidate and Lock aspects through the controller and LockedService from
 * StackTestBeans. Log lines are read from captured standard output, and web calls go through the
 * shared TestRestTemplate, which adds tenant 7. Contention is staged by hold, which takes a named
 * lock on its own thread for a set time; checkLockModes repeats one set of lock-mode checks
 * against the in-process locks and against Redisson, which needs a Redis server on localhost:6379.
 */
package com.zalriza.boot;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zalriza.boot.StackTestBeans.LockedService;
import com.zalriza.boot.StackTestBeans.NameParam;
import com.zalriza.boot.aspect.LockAspect;
import com.zalriza.boot.bean.CurrentUser;
import com.zalriza.boot.component.LockComponent;
import com.zalriza.boot.exception.ArgumentException;
import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.tenant.TenantContext;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.aop.AopAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The aspects @ApiLog, @ParamValidate and @Lock on the test application's beans; @Lock also on Redisson.
 */
@StackTestBeans.WebContext
@ExtendWith(OutputCaptureExtension.class)
class AspectTest {

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private LockedService service;

    @Autowired
    private LockComponent lockComponent;

    @Autowired
    private SecurityManager securityManager;

    /**
     * Each echo entry records tenant 7 from the client header, the call with its argument, and the
     * result, where the list data shows only its size; the failing call still answers with JSON
     * whose message is the exception's.
     */
    @Test
    void apiLogLogsSuccessAndFailureAndKeepsTheResult(CapturedOutput output) {
        assertThat(rest.getForObject("/test/log/x", String.class))
                .isEqualTo("{\"code\":0,\"message\":\"操作成功\",\"data\":{\"dataList\":[\"x\",\"x\"]}}");
        assertThat(rest.getForObject("/test/log/bad", String.class)).contains("\"message\":\"bad name\"");
        assertThat(output.getOut())
                .contains("]执行[echo]接口(成功), 当前租户:[7], 方法参数:[com.zalriza.boot.StackTestBeans$WebController.log(x)]")
                .contains("返回结果:[ResponseResult(code=0, message=操作成功, data=SimpleListData(dataSize=2))]")
                .contains("]执行[echo]接口(失败), 当前租户:[7], 方法参数:[com.zalriza.boot.StackTestBeans$WebController.log(bad)]")
                .contains("错误原因:[com.zalriza.boot.exception.BaseException: bad name at com.zalriza.boot.StackTestBeans$WebController.log(");
        // JDK types, which cannot be reflected into, are written plainly
        assertThat(rest.postForObject("/test/log", List.of(1L, 2L, 3L), Integer.class)).isEqualTo(3);
        // Three ids posted as a JSON array come back as the count 3, and the logged argument is
        // the list's own toString.
        assertThat(output.getOut()).contains("]执行[ids]接口(成功), 当前租户:[7], 方法参数:[com.zalriza.boot.StackTestBeans$WebController.ids([1, 2, 3])]");
    }

    @Test
    void paramValidateStopsTheCallWithTheMessage() {
        // A null second argument leaves the call untouched; a blank name fails the @NotBlank rule,
        // so the method never returns the blank.
        assertThat(service.validated(new NameParam("a"), null)).isEqualTo("a");
        assertThatThrownBy(() -> service.validated(new NameParam(" "), null))
                .isInstanceOf(ArgumentException.class).hasMessage("name required");
    }

    @Test
    void lockWithInProcessLocks() throws Exception {
        assertThat(lockComponent.getLock("Lock:probe")).isInstanceOf(ReentrantLock.class);
        checkLockModes(service, lockComponent);

        CurrentUser user = new CurrentUser();
        user.setId(5L);
        // The subject wraps a CurrentUser with id 5 and subject.execute binds it to the thread so
        // $CurrentUser resolves; TenantContext supplies tenant 7 for $CurrentTenant, giving
        // Lock:user:5:7.
        Subject subject = new DelegatingSubject(new SimplePrincipalCollection(user, "test"), true, null, null, securityManager);
        TenantContext.set(7L);
        try {
            Thread holder = hold(lockComponent, "Lock:user:5:7", 1000);
            // waitTime is 0, so the call fails at once; subject.execute wraps the failure, hence
            // the root-cause check.
            assertThatThrownBy(() -> subject.execute(service::current)).hasRootCauseMessage("操作频繁,请稍后再试");
            holder.join();
            assertThat(subject.execute(service::current)).isEqualTo("current");
        } finally {
            // Cleared so tenant 7 does not leak into later code on this thread.
            TenantContext.clear();
        }
        // #missing names no parameter of blank, and the aspect refuses the call with its
        // lock-argument message.
        assertThatThrownBy(() -> service.blank(1L)).hasMessage("加锁参数异常");

        // a wait for a later lock that is interrupted lets go of the earlier ones
        Thread holder = hold(lockComponent, "Lock:pair:b", 1000);
        // Asks for pair:a, then pair:b, with a 5 second wait; a is free and b is held, so the
        // thread is waiting on b when interrupted.
        Thread waiter = new Thread(() -> {
            try {
                lockComponent.tryLock(List.of("Lock:pair:a", "Lock:pair:b"), false, 5, TimeUnit.SECONDS, name -> name);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        waiter.start();
        // Gives the waiter time to take pair:a and start waiting on pair:b.
        Thread.sleep(200);
        waiter.interrupt();
        waiter.join();
        Lock first = lockComponent.getLock("Lock:pair:a");
        // A ReentrantLock belongs to one thread, so this tryLock succeeds only if the waiter
        // released pair:a.
        assertThat(first.tryLock()).isTrue();
        first.unlock();
        holder.join();
    }

    @Test
    void lockWithRedissonWhenTheApplicationDefinesIt() {
        // A bare context with AOP auto-configuration, the Redisson client, LockComponent,
        // LockAspect and LockedService, so the aspect proxies the service and locks come from
        // Redis.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AopAutoConfiguration.class))
                .withUserConfiguration(RedissonApplication.class, LockComponent.class, LockAspect.class, LockedService.class)
                .run(context -> {
                    LockComponent locks = context.getBean(LockComponent.class);
                    assertThat(locks.getLock("Lock:probe")).isInstanceOf(RLock.class);
                    checkLockModes(context.getBean(LockedService.class), locks);
                });
    }

    @Configuration
    static class RedissonApplication {
        @Bean(destroyMethod = "shutdown")
        public RedissonClient redissonClient() {
            Config config = new Config();
            config.useSingleServer().setAddress("redis://127.0.0.1:6379");
            return Redisson.create(config);
        }
    }

    /**
     * While another thread holds "Lock:order:{id}:a" (name, then the SpEL keys #id and #p.name): try-once fails at
     * once with its message, a timed wait fails after waiting, a plain lock waits until the holder lets go.
     */
    private static void checkLockModes(LockedService service, LockComponent locks) throws Exception {
        NameParam param = new NameParam("a");
        // A nanoTime id gives a fresh lock name each run, so keys left in Redis by earlier runs do
        // not collide.
        long id = System.nanoTime();
        assertThat(service.tryOnce(id, param)).isEqualTo("once");
        long start = System.nanoTime();
        // start is taken before the hold begins, so the blocking check below measures from the
        // start of the 1500 ms hold.
        Thread holder = hold(locks, "Lock:order:" + id + ":a", 1500);
        assertThatThrownBy(() -> service.tryOnce(id, param)).isInstanceOf(BaseException.class).hasMessage("busy");
        long timedStart = System.nanoTime();
        assertThatThrownBy(() -> service.timed(id, param)).hasMessage("操作频繁,请稍后再试");
        // 200_000_000 ns is the 200 ms waitTime of timed.
        assertThat(System.nanoTime() - timedStart).isGreaterThanOrEqualTo(200_000_000L);
        assertThat(service.blocking(id, param)).isEqualTo("blocking");
        // blocking returns only after the holder's 1.5 s sleep ends, so at least 1500_000_000 ns
        // have passed since start.
        assertThat(System.nanoTime() - start).isGreaterThanOrEqualTo(1500_000_000L);
        holder.join();
        assertThat(service.timed(id, param)).isEqualTo("timed");
    }

    /**
     * The latch makes this return only once the new thread owns the lock, so the caller's next
     * attempt meets a held lock; that same thread unlocks after millis, since these locks are
     * released by their owner.
     */
    private static Thread hold(LockComponent locks, String name, long millis) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            Lock lock = locks.getLock(name);
            lock.lock();
            held.countDown();
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                lock.unlock();
            }
        });
        thread.start();
        held.await();
        return thread;
    }
}
