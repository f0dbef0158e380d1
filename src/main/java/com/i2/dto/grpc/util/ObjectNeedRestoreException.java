/*
 * Extends IOException, so a caller catching IOException also catches this case unless it checks
 * for this type first.
 */
package com.i2.dto.grpc.util;

import java.io.IOException;

/**
 * The object is archived: a restore was requested and it cannot be read until it is back.
 */
public class ObjectNeedRestoreException extends IOException {

    public ObjectNeedRestoreException(String message) {
        super(message);
    }
}
