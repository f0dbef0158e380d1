/*
 * An immutable result built once through the constructor. The tests expect a delete that matched
 * nothing to report 0 objects and 0 bytes.
 */
package com.i2.dto.grpc.mode;

/**
 * How many objects a delete removed and their total size in bytes.
 */
public class DelInfo {

    private final int fileCount;

    private final long size;

    public DelInfo(int fileCount, long size) {
        this.fileCount = fileCount;
        this.size = size;
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getSize() {
        return size;
    }
}
