/*
 * A mutable listing entry with both an empty constructor plus setters and an all-fields
 * constructor. In the tests a directory entry's path ends in a slash and its length is 0, and
 * recursive listings give paths with a leading slash.
 */
package com.i2.dto.grpc.mode;

/**
 * One entry of a listing: a file with its size, or a directory.
 */
public class ObjInfo {

    private long length;

    private String path;

    private boolean dir;

    public ObjInfo() {

    }

    public ObjInfo(long length, String path, boolean dir) {
        this.length = length;
        this.path = path;
        this.dir = dir;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }
}
