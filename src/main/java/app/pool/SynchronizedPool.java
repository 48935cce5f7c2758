/*
 * Object pool whose acquire and release run under one private lock, so several threads can share
 * the non-thread-safe SimplePool; the capacity limit comes from the superclass.
 */
package app.pool;

import androidx.core.util.Pools;

public class SynchronizedPool extends Pools.SimplePool {
    private final Object lock;

    public SynchronizedPool(int maxPoolSize) {
        super(maxPoolSize);
        this.lock = new Object();
    }

    @Override
    public boolean release(Object instance) {
        synchronized(this.lock) {
            return super.release(instance);
        }
    }

    @Override
    public Object acquire() {
        synchronized(this.lock) {
            return super.acquire();
        }
    }
}
