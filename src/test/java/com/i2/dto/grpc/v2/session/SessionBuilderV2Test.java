/*
 * Exercises SessionBuilderV2 from outside: one configured builder must yield a separate S3Session
 * per build call, and build must reject blank settings with a single message naming each blank
 * field.
 */
package com.i2.dto.grpc.v2.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SessionBuilderV2Test {

    @Test
    void buildsS3SessionsWithFreshIds() {
        // The same builder is reused for both builds, so differing ids show that every build call
        // assigns its own id rather than the builder keeping one.
        SessionBuilderV2 builder = SessionBuilderV2.newBuilder().setAccessKey("ak").setSecretKey("sk").setUrl("127.0.0.1:1");
        BaseSession first = builder.build();
        BaseSession second = builder.build();
        assertInstanceOf(S3Session.class, first);
        assertNotEquals(first.getSessionId(), second.getSessionId());
    }

    @Test
    void namesEveryBlankField() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> SessionBuilderV2.newBuilder().setAccessKey(" ").setSecretKey("sk").build());
        // A lone space counts as blank, and the url that was never set is reported with it, so
        // build gathers every blank field before throwing instead of stopping at the first.
        assertEquals("[accessKey,url] cannot be blank", e.getMessage());

        e = assertThrows(IllegalArgumentException.class,
                () -> SessionBuilderV2.newBuilder().setAccessKey("ak").setUrl("127.0.0.1:1").build());
        // With only secretKey absent the bracketed list holds one name, so the message keeps the
        // same form whatever the count.
        assertEquals("[secretKey] cannot be blank", e.getMessage());
    }
}
