/*
 * Stand-in for the host framework's ServerLock: a held lock that is released by closing it, so
 * that it fits a try-with-resources block.
 */
package com.inet.thread;

import java.util.concurrent.locks.Lock;

/**
 * A held lock; {@link #close()} releases it.
 */
public class ServerLock implements AutoCloseable {

    private final Lock lock;

    private boolean    held;

    /**
     * Takes a lock, waiting until it is free.
     * @param lock the lock
     */
    public ServerLock( Lock lock ) {
        this.lock = lock;
        lock.lock();
        held = true;
    }

    /**
     * Releases the lock; a second call does nothing.
     */
    @Override
    public synchronized void close() {
        if( held ) {
            held = false;
            lock.unlock();
        }
    }
}
