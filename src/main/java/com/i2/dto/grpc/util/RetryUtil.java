/*
 * Runs a task until it succeeds, sleeping with a doubling, jittered back-off between failed
 * attempts. Both public overload pairs use the same loop and pass each failure to handleException.
 * That method either rethrows, wraps the last failure, or sleeps and returns the next base delay.
 * Limits come from SystemConfig keys read once at class load, with defaults of 5 retries, a 5 s
 * initial delay and a 60 s cap.
 */
package com.i2.dto.grpc.util;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.i2.util.SystemConfig;

import java.net.UnknownHostException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryUtil {

    private static final Logger log = LoggerFactory.getLogger(RetryUtil.class);

    private RetryUtil() {
        throw new UnsupportedOperationException("Utility class");
    }

    @FunctionalInterface
    public interface Retryable {
        void run() throws Exception;
    }

    @FunctionalInterface
    public interface ResRetryable<T> {
        T run() throws Exception;

    }

    /**
     * NumberUtils falls back to the default when the key is missing or not a number; being static
     * final, these values are not reread when the config later changes.
     */
    private static final int MAX_RETRIES = NumberUtils.toInt(SystemConfig.getInstance().getConfigByKey("grpc.session.retry.count"), 5);
    private static final long DELAY_MS = NumberUtils.toLong(SystemConfig.getInstance().getConfigByKey("grpc.session.retry.init_delay_ms"), TimeUnit.SECONDS.toMillis(5));
    private static final long MAX_DELAY_MS = NumberUtils.toLong(SystemConfig.getInstance().getConfigByKey("grpc.session.retry.max_delay_ms"), TimeUnit.SECONDS.toMillis(60));

    public static void executeWithRetry(Retryable task) throws Exception {
        executeWithRetry(task, MAX_RETRIES, DELAY_MS, MAX_DELAY_MS);
    }

    public static <T> T executeWithRetry(ResRetryable<T> task) throws Exception {
        return executeWithRetry(task, MAX_RETRIES, DELAY_MS, MAX_DELAY_MS);
    }

    /**
     * The loop condition checks and then increments, so maxRetries 5 gives attempts 1 to 6: six
     * runs and at most five sleeps before handleException throws on attempt 6.
     */
    public static void executeWithRetry(Retryable task, int maxRetries, long delayMs, long maxDelayMs) throws Exception {
        int attempt = 0;
        long delay = delayMs;
        while (attempt++ <= maxRetries) {
            try {
                task.run();
                return;
            } catch (Exception e) {
                delay = handleException(maxRetries, maxDelayMs, e, attempt, delay);
            }
        }
    }

    public static <T> T executeWithRetry(ResRetryable<T> task, int maxRetries, long delayMs, long maxDelayMs) throws Exception {
        int attempt = 0;
        long delay = delayMs;
        while (attempt++ <= maxRetries) {
            try {
                return task.run();
            } catch (Exception e) {
                delay = handleException(maxRetries, maxDelayMs, e, attempt, delay);
            }
        }
        // Reached only when the loop body never runs, which happens for a negative maxRetries;
        // every failure inside the loop ends in a return, a throw or another pass.
        throw new RuntimeException(" Exceeded max(" + maxRetries + ") retry attempts ");
    }


    private static long handleException(int maxRetries, long maxDelayMs, Exception e, int attempt, long delay) throws Exception {

        // UnknownHostException is checked on the cause, not on the exception itself, so a wrapped
        // lookup failure also stops the retries at once.
        if (e.getCause() instanceof UnknownHostException || e instanceof ObjectNeedRestoreException || e instanceof IsFileException) {
            // 这些异常不重试，直接抛出
            throw e;
        }

        if (e instanceof AmazonS3Exception) {
            AmazonS3Exception amazonS3Exception = (AmazonS3Exception) e;
            if (amazonS3Exception.getStatusCode() == 404) {
                throw e;
            }
        }
        // attempt was already incremented by the caller, so this fires on the run after the last
        // retry; the original exception is kept as the cause.
        if (attempt > maxRetries) {
            throw new RuntimeException(e.getMessage() + " Exceeded max(" + maxRetries + ") retry attempts ", e);
        }
        // Jitter of 0 to 999 ms goes only into this sleep; the returned base delay excludes it.
        // With 5000 ms and a 60000 ms cap, the five sleeps use bases 5000, 10000, 20000, 40000 and
        // 60000.
        long randomDelay = delay + ThreadLocalRandom.current().nextLong(0, 1000);
        log.warn("{}:{} Attempt No.{} failed. Retrying in {} ms...", e.getClass().getName(), e.getMessage(), attempt, randomDelay);
        // An interrupt during the sleep throws InterruptedException out of executeWithRetry,
        // ending the retries.
        TimeUnit.MILLISECONDS.sleep(randomDelay);
        return Math.min(delay * 2, maxDelayMs);
    }
}
