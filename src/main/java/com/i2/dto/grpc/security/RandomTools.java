/*
 * Shares one SecureRandom across the process instead of seeding a new one for each use.
 * SecureRandom is thread-safe.
 */
package com.i2.dto.grpc.security;

import java.security.SecureRandom;

public class RandomTools {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private RandomTools() {
        throw new UnsupportedOperationException("Utility class");
    }

    public static SecureRandom getSecureRandom() {
        return SECURE_RANDOM;
    }
}
