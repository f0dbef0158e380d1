/*
 * Wraps a stream, normally the object's content, so that closing the wrapper also releases the
 * S3Object and its connection.
 */
package com.i2.dto.grpc.v2.session;

import com.amazonaws.services.s3.model.S3Object;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an S3 object, kept open across sequential reads. Closing it closes the object.
 */
public class AutoCloseObjectInputStream extends FilterInputStream {

    private final S3Object s3Object;

    public AutoCloseObjectInputStream(S3Object s3Object, InputStream inputStream) {
        super(inputStream);
        this.s3Object = s3Object;
    }

    @Override
    public void close() throws IOException {
        // The finally closes the object even if closing the inner stream throws. If both throw,
        // the object's exception replaces the first one.
        try {
            super.close();
        } finally {
            s3Object.close();
        }
    }
}
