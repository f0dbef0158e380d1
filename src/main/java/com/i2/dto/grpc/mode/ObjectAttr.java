/*
 * A mutable holder that a session fills from an object's metadata. Every field stays zero or null
 * until it is set.
 */
package com.i2.dto.grpc.mode;

import java.util.Map;

/**
 * The attributes of one object. Times are in milliseconds since the epoch.
 */
public class ObjectAttr {

    private long size;

    private long createTime;

    private long modifyTime;

    /**
     * The tests read back the map given to setAttr, and on a copy they expect it merged with the
     * extra entries passed to the copy.
     */
    private Map<String, String> userMetadata;

    /**
     * The tests expect the checksum of an object stored in parts to end in a dash and the part
     * count, such as -2 or -3.
     */
    private String checksum;

    private String contentType;

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Map<String, String> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(Map<String, String> userMetadata) {
        this.userMetadata = userMetadata;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
