/*
 * Holds the mutable state a session keeps for one open path. While writing it holds the lifecycle
 * flag and offset, and either the in-memory buffer or the current PartBlock with the multipart
 * upload id, the part tags and counters. While reading it holds the stream and the object length,
 * and it records any failure. Every member is a plain getter or setter and none of them takes the
 * lock. Threads that share an instance must therefore hold getLock() around compound updates
 * themselves. Each PartBlock keeps a back reference to the instance that owns it.
 */
package com.i2.dto.grpc.mode;

import com.amazonaws.services.s3.model.PartETag;

import io.netty.buffer.ByteBuf;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state of one open file: what was written so far and its upload, or its read stream.
 */
public class BackupFileV2 {

    /**
     * The stages of a file, in declared order. This class only stores the value and enforces no
     * order of transitions.
     */
    public enum FileFlag {
        FILE_OPEN,
        FILE_WRITING,
        FILE_CLOSING,
        FILE_CLOSED
    }

    /**
     * A ReentrantLock, so a thread that already holds it can lock it again. No method in this
     * class acquires it.
     */
    private final Lock lock = new ReentrantLock();

    private String path;

    /**
     * Null until setFlag is first called.
     */
    private FileFlag flag;

    /**
     * Bytes written so far, or the read position.
     */
    private long offset;

    /**
     * Selects the write path: buff for a small file, or currentBlock and the multipart fields for
     * a big one.
     */
    private boolean bigFile;

    /**
     * Data of a small file, held in memory until close.
     */
    private ByteBuf buff;

    /**
     * The part being filled, of a big file.
     */
    private PartBlock currentBlock;

    /**
     * The number of the last part made, so parts are numbered from 1.
     */
    private final AtomicInteger partNum = new AtomicInteger(0);

    /**
     * Starts null, unlike partNum, so it must be set before getUploadCount is used.
     */
    private AtomicInteger uploadCount;

    private String uploadId;

    /**
     * Each AWS SDK PartETag pairs a part number with the ETag returned for that part, and
     * completing a multipart upload needs the whole list.
     */
    private List<PartETag> partETags;

    /**
     * Volatile, so a failure recorded on one thread is seen by others without taking the lock. It
     * is set apart from fail, so neither one implies the other.
     */
    private volatile Exception exception;

    private volatile boolean fail;

    /**
     * Held here while reading; nothing in this class closes it.
     */
    private InputStream readInputStream;

    /**
     * The object's length, known once a read stream is open.
     */
    private AtomicLong length;

    private boolean randomRead;

    private Map<String, String> attrs;

    private String contentType;

    public Lock getLock() {
        return lock;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public FileFlag getFlag() {
        return flag;
    }

    public void setFlag(FileFlag flag) {
        this.flag = flag;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public boolean isBigFile() {
        return bigFile;
    }

    public void setBigFile(boolean bigFile) {
        this.bigFile = bigFile;
    }

    public ByteBuf getBuff() {
        return buff;
    }

    public void setBuff(ByteBuf buff) {
        this.buff = buff;
    }

    public PartBlock getCurrentBlock() {
        return currentBlock;
    }

    public void setCurrentBlock(PartBlock currentBlock) {
        this.currentBlock = currentBlock;
    }

    /**
     * Returns the live counter rather than a copy, and there is no setter to replace it. Callers
     * advance it directly: the first incrementAndGet gives 1.
     */
    public AtomicInteger getPartNum() {
        return partNum;
    }

    public AtomicInteger getUploadCount() {
        return uploadCount;
    }

    public void setUploadCount(AtomicInteger uploadCount) {
        this.uploadCount = uploadCount;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public List<PartETag> getPartETags() {
        return partETags;
    }

    public void setPartETags(List<PartETag> partETags) {
        this.partETags = partETags;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public boolean isFail() {
        return fail;
    }

    public void setFail(boolean fail) {
        this.fail = fail;
    }

    public InputStream getReadInputStream() {
        return readInputStream;
    }

    public void setReadInputStream(InputStream readInputStream) {
        this.readInputStream = readInputStream;
    }

    /**
     * Returns the shared AtomicLong itself, which stays null until setLength is called.
     */
    public AtomicLong getLength() {
        return length;
    }

    public void setLength(AtomicLong length) {
        this.length = length;
    }

    public boolean isRandomRead() {
        return randomRead;
    }

    public void setRandomRead(boolean randomRead) {
        this.randomRead = randomRead;
    }

    public Map<String, String> getAttrs() {
        return attrs;
    }

    public void setAttrs(Map<String, String> attrs) {
        this.attrs = attrs;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
