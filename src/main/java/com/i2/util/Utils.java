/*
 * Static helpers for the install path and for fixed-size named thread pools.
 */
package com.i2.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Utils {

    private Utils() {
        throw new UnsupportedOperationException("Utility class");
    }

    /**
     * The folder the library runs from (the working directory), ending in a separator.
     */
    public static String getInstallPath() {
        // new File("") resolves against the JVM's working directory, so the result depends on
        // where the process was started.
        return new File("").getAbsolutePath() + File.separator;
    }

    /**
     * A pool of size threads named name-0, name-1, ... over an unbounded queue.
     */
    public static ThreadPoolExecutor createThreadPool(String name, int size) {
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows past
        // size and never rejects a task; extra tasks wait in the queue. The 60-second keep-alive
        // has no effect, because core threads do not time out by default.
        return new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").build());
    }
}
