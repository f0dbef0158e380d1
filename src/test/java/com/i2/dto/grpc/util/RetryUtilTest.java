/*
 * Tests RetryUtil.executeWithRetry with a task that returns nothing and with one that returns a
 * value. An AtomicInteger counts the calls, showing how many tries were made before a result or an
 * exception came back.
 */
package com.i2.dto.grpc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.model.AmazonS3Exception;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryUtilTest {

    @Test
    void retriesAFailedTaskAndReturnsAValue() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first call throws IOException and the second succeeds, so exactly one retry is
        // expected and no exception escapes.
        RetryUtil.executeWithRetry(() -> {
            if (calls.incrementAndGet() == 1) {
                throw new IOException("connection reset");
            }
        }, 2, 1, 2);
        assertEquals(2, calls.get());

        // A value-returning task's result is passed back unchanged.
        assertEquals("value", RetryUtil.executeWithRetry(() -> "value", 2, 1, 2));
    }

    @Test
    void throwsNotFoundAndUnknownHostUntried() {
        AtomicInteger calls = new AtomicInteger();
        // A 404 AmazonS3Exception must come back as the same instance without a retry; assertSame
        // checks that it is not wrapped.
        AmazonS3Exception notFound = new AmazonS3Exception("Not Found");
        notFound.setStatusCode(404);
        assertSame(notFound, assertThrows(AmazonS3Exception.class, () -> RetryUtil.executeWithRetry(() -> {
            calls.incrementAndGet();
            throw notFound;
        }, 2, 1, 2)));

        // An SdkClientException caused by UnknownHostException is likewise thrown as is after a
        // single call.
        SdkClientException unknownHost = new SdkClientException("no host", new UnknownHostException("s3.invalid"));
        assertSame(unknownHost, assertThrows(SdkClientException.class, () -> RetryUtil.executeWithRetry(() -> {
            calls.incrementAndGet();
            throw unknownHost;
        }, 2, 1, 2)));
        // One call for each case above, so 2 in total; any retry would raise the count.
        assertEquals(2, calls.get());
    }

    @Test
    void wrapsTheLastFailureAfterTheLastTry() {
        AtomicInteger calls = new AtomicInteger();
        IOException failure = new IOException("slow down");
        // With 1 as the first argument the task runs twice, once plus one retry. The failure
        // returns wrapped in a RuntimeException whose cause is the original and whose message
        // appends "Exceeded max(1) retry attempts" to the original message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> RetryUtil.executeWithRetry(() -> {
            calls.incrementAndGet();
            throw failure;
        }, 1, 1, 2));
        assertEquals(2, calls.get());
        assertSame(failure, e.getCause());
        assertTrue(e.getMessage().contains("slow down Exceeded max(1) retry attempts"), e.getMessage());
    }
}
