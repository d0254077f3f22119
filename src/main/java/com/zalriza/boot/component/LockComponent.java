/*
 * Hands out named locks and runs callbacks while holding them. When a RedissonClient bean is
 * present, locks come from Redisson and live in Redis, so they are shared across processes.
 * Otherwise a ReentrantLock is kept per name in an in-memory map and is shared only within this
 * JVM. getLock picks the fair or nonfair variant. The lock and tryLock families acquire the lock,
 * call Callback.process, and release in a finally block. The multi-key variants deduplicate and
 * sort the names so that every caller acquires them in the same order.
 */
package com.zalriza.boot.component;

import com.zalriza.boot.exception.BaseException;
import com.zalriza.boot.util.AssertUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LockComponent {

    /**
     * Optional. When no Redisson bean exists this stays null, and every lock falls back to the
     * local map below.
     */
    @Autowired(required = false)
    private RedissonClient redissonClient;

    /**
     * Holds one ReentrantLock per name, created on first request and never removed. Fairness for a
     * name is fixed by whichever of getFairLock or getNonfairLock created it first, so a later
     * call with the other flag gets the existing lock.
     */
    private ConcurrentHashMap<String, ReentrantLock> reentrantLockMap = new ConcurrentHashMap<>();

    public String buildLockName(String... keys) {
        return buildLockName(Arrays.asList(keys));
    }

    /**
     * Prefixes Lock and joins each key with a colon, so keys [order, 42] give Lock:order:42. Keys
     * are appended as they are, so a null key becomes the text null.
     */
    public String buildLockName(List<String> keys) {
        AssertUtil.notEmpty(keys, "加锁key不能为空");
        StringBuilder lockNameBuilder = new StringBuilder();
        lockNameBuilder.append("Lock");
        for (String key : keys) {
            lockNameBuilder.append(":").append(key);
        }
        return lockNameBuilder.toString();
    }

    /**
     * Defaults to the nonfair variant.
     */
    public Lock getLock(String name) {
        return getLock(name, false);
    }

    public Lock getLock(String name, boolean fair) {
        return fair ? getFairLock(name) : getNonfairLock(name);
    }

    public Lock getNonfairLock(String name) {
        Lock lock = null;
        if (redissonClient != null) {
            lock = redissonClient.getLock(name);
        } else {
            // putIfAbsent keeps the first lock stored for the name, so concurrent first callers
            // all read back the same instance with get. The extra ReentrantLock built on each call
            // is discarded.
            reentrantLockMap.putIfAbsent(name, new ReentrantLock());
            lock = reentrantLockMap.get(name);
        }
        return lock;
    }

    public Lock getFairLock(String name) {
        Lock lock = null;
        if (redissonClient != null) {
            lock = redissonClient.getFairLock(name);
        } else {
            reentrantLockMap.putIfAbsent(name, new ReentrantLock(true));
            lock = reentrantLockMap.get(name);
        }
        return lock;
    }

    /**
     * Receives the name the work runs under. For the multi-key methods this is the sorted,
     * deduplicated names joined by commas.
     */
    public interface Callback<T> {

        T process(String lockName);

    }

    ///////////////////////////////////////////////////////////////////////////
    // single key
    ///////////////////////////////////////////////////////////////////////////

    public <T> T lock(String lockName, boolean fair, Callback<T> callback) {
        Lock lock = getLock(lockName, fair);
        // Blocks with no time limit. Because unlock sits in finally, the lock is released even if
        // the callback throws.
        lock.lock();
        try {
            return callback.process(lockName);
        } finally {
            lock.unlock();
        }
    }

    public <T> T tryLock(String lockName, boolean fair, Callback<T> callback) throws InterruptedException {
        return tryLock(lockName, fair, null, callback);
    }

    /**
     * A wait time of 0 means a single attempt that does not wait.
     */
    public <T> T tryLock(String lockName, boolean fair, String failure, Callback<T> callback) throws InterruptedException {
        return tryLock(lockName, fair, 0, TimeUnit.SECONDS, failure, callback);
    }

    public <T> T tryLock(String lockName, boolean fair, long waitTime, TimeUnit timeUnit, Callback<T> callback) throws InterruptedException {
        return tryLock(lockName, fair, waitTime, timeUnit, null, callback);
    }

    public <T> T tryLock(String lockName, boolean fair, long waitTime, TimeUnit timeUnit, String failure,
                         Callback<T> callback) throws InterruptedException {
        // Rejects negative waits. Zero is a valid value and selects the no-argument tryLock below.
        AssertUtil.isTrue(waitTime >= 0, "加锁等待时间不能小于0");

        Lock lock = getLock(lockName, fair);
        // Zero calls tryLock(), which returns at once. Any positive value waits up to that many
        // timeUnit units and can throw InterruptedException.
        boolean acquired = waitTime == 0 ? lock.tryLock() : lock.tryLock(waitTime, timeUnit);
        if (acquired) {
            try {
                return callback.process(lockName);
            } finally {
                lock.unlock();
            }
        } else if (StringUtils.isNotBlank(failure)) {
            throw new BaseException(failure);
        } else {
            return null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // multiple key
    ///////////////////////////////////////////////////////////////////////////

    public <T> T lock(List<String> lockNames, boolean fair, Callback<T> callback) {
        // distinct stops the same name from being locked twice. Sorting gives every caller the
        // same acquisition order, so [b, a, b] becomes [a, b].
        List<String> sortedLockNames = lockNames.stream()
                .distinct()
                .sorted()
                .collect(Collectors.toList()); // 防止死锁

        // Only locks actually taken are added here, so the finally block unlocks exactly those,
        // even if a later lock() throws partway through.
        List<Lock> lockList = new ArrayList<>(sortedLockNames.size());
        try {
            sortedLockNames.forEach(lockName -> {
                Lock lock = getLock(lockName, fair);
                lock.lock();
                lockList.add(lock);
            });

            // For names [a, b] the callback receives a,b.
            return callback.process(String.join(",", sortedLockNames));
        } finally {
            lockList.forEach(lock -> lock.unlock());
        }
    }

    public <T> T tryLock(List<String> lockNames, boolean fair, Callback<T> callback) throws InterruptedException {
        return tryLock(lockNames, fair, null, callback);
    }

    public <T> T tryLock(List<String> lockNames, boolean fair, String failure, Callback<T> callback) throws InterruptedException {
        return tryLock(lockNames, fair, 0, TimeUnit.SECONDS, failure, callback);
    }

    public <T> T tryLock(List<String> lockNames, boolean fair, long waitTime, TimeUnit timeUnit, Callback<T> callback) throws InterruptedException {
        return tryLock(lockNames, fair, waitTime, timeUnit, null, callback);
    }

    public <T> T tryLock(List<String> lockNames, boolean fair, long waitTime, TimeUnit timeUnit, String failure,
                         Callback<T> callback) throws InterruptedException {
        AssertUtil.isTrue(waitTime >= 0, "加锁等待时间不能小于0");

        // Uses the same dedupe-and-sort as the blocking variant, so the blocking and non-blocking
        // paths acquire overlapping names in one order.
        List<String> sortedLockNames = lockNames.stream()
                .distinct()
                .sorted()
                .collect(Collectors.toList()); // 防止死锁

        List<Lock> lockList = new ArrayList<>(sortedLockNames.size());
        try {
            // Every name is attempted even after an earlier one fails, each with the full
            // waitTime. The longest possible wait is therefore waitTime multiplied by the number
            // of names.
            for (String lockName : sortedLockNames) {
                Lock lock = getLock(lockName, fair);

                boolean acquired = waitTime == 0 ? lock.tryLock() : lock.tryLock(waitTime, timeUnit);
                if (acquired) {
                    lockList.add(lock);
                }
            }

            // The callback runs only when all names were acquired. On a partial acquisition, the
            // locks that were taken are still released by finally before null is returned or the
            // exception leaves.
            if (lockList.size() == sortedLockNames.size()) {
                return callback.process(String.join(",", sortedLockNames));
            } else if (StringUtils.isNotBlank(failure)) {
                throw new BaseException(failure);
            } else {
                return null;
            }
        } finally {
            lockList.forEach(lock -> lock.unlock());
        }
    }

}
