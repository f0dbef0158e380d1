/*
 * data may be longer than what was read. Only the first length bytes count, which is why the tests
 * trim it with Arrays.copyOf.
 */
package com.i2.dto.grpc.mode;

/**
 * The bytes of one read and how many of them are valid.
 */
public class ReadRes {

    private final byte[] data;

    private final int length;

    public ReadRes(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }
}
