/* Stand-in of the host platform, for running the module here. */
package kd.bos.cache.ehcache.syncstatus;

import java.util.concurrent.atomic.AtomicLong;

/** Hands out unique ids. */
public class MemoryCacheSyncStatusMange {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

    public static long getUid() {
        return NEXT.incrementAndGet();
    }
}
