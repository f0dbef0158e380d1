/*
 * Buffers writes to open object paths and sends them to storage, either as one object or as a
 * multipart upload of fixed-size block files. openFile registers a BackupFileV2 per path in
 * openedFiles, and write keeps data in memory until the file passes bigFileThreshold. From then
 * on, writeDataToBlockFile spills the data to PartBlock files and hands each full block to
 * uploadPart. closeFile finishes with putObject or the multipart calls and drops the entry, while
 * subclasses supply the storage calls, reads, listings and attributes. A failure recorded on a
 * file aborts its upload at the next write or close.
 */
package com.i2.dto.grpc.v2.session;

import com.i2.dto.grpc.mode.BackupFileV2;
import com.i2.dto.grpc.mode.DelInfo;
import com.i2.dto.grpc.mode.ObjInfo;
import com.i2.dto.grpc.mode.ObjectAttr;
import com.i2.dto.grpc.mode.PartBlock;
import com.i2.dto.grpc.mode.ReadRes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseSession {

    /**
     * In MiB; multiplied by 1024 * 1024 it gives the 8388608-byte default of bigFileThreshold.
     */
    public static final long BIG_FILE_THRESHOLD_MB = 8L;

    protected static final ByteBufAllocator alloc = PooledByteBufAllocator.DEFAULT;

    protected long sessionId;

    protected String accessKey;

    protected String secretKey;

    protected String url;

    protected String type;

    protected String signer;
    protected String region;
    protected String style;
    protected String sslVerify = "false";

    /**
     * Size of each block in MiB; writeDataToBlockFile shifts it left by 20, so 50 means 52428800
     * bytes per part.
     */
    protected int partSize;

    protected boolean open;

    protected String bucket;

    protected long lastUseTime = System.currentTimeMillis();

    /**
     * Keyed by path; the concurrent map covers lookups from several threads, while the ordering of
     * writes to one file relies on that BackupFileV2's own lock.
     */
    protected final Map<String, BackupFileV2> openedFiles = new ConcurrentHashMap<>();

    protected int t;

    protected int id;

    protected File sessionDir;

    protected long bigFileThreshold = BIG_FILE_THRESHOLD_MB * 1024 * 1024;

    public abstract void open() throws Exception;

    @SuppressWarnings("checkstyle:magicnumber")
    public void openFile(String path, int flag) throws Exception {
        lastUseTime = System.currentTimeMillis();
        BackupFileV2 bf = new BackupFileV2();
        bf.setFlag(BackupFileV2.FileFlag.FILE_OPEN);
        bf.setPath(path);
        if ((flag & 2) > 0 || (flag & 1) > 0 || (flag & 64) > 0) {
            bf.setFlag(BackupFileV2.FileFlag.FILE_WRITING);
        }
        openedFiles.put(path, bf);
    }

    public void write(String path, ByteBuffer data, int length) throws Exception {
        lastUseTime = System.currentTimeMillis();
        BackupFileV2 file = openedFiles.get(path);
        if (file == null) {
            throw new RuntimeException("File {" + path + "} not open");
        }
        // Checked before the lock is taken, so an oversized length fails without changing the
        // offset.
        if (length > data.remaining()) {
            throw new IOException("Length " + length + " exceeds data limit " + data.remaining());
        }
        // Called outside the lock, so a stored upload failure aborts and rethrows before any new
        // data is accepted.
        checkErrorAndAbortPartUpload(file);
        file.getLock().lock();
        try {
            file.setFlag(BackupFileV2.FileFlag.FILE_WRITING);
            ByteBuf byteBuf = Unpooled.wrappedBuffer(data);
            // The offset counts all bytes accepted so far and is raised before buffering, so the
            // threshold test below already includes this write's length.
            file.setOffset(file.getOffset() + length);
            // Once a file is big, its data bypasses the memory buffer: only length bytes of the
            // wrapper are copied into block files, and the wrapper is then released.
            if (file.isBigFile()) {
                writeDataToBlockFile(file, byteBuf, length);
                byteBuf.release();
                return;
            }
            // When the caller's buffer has more remaining bytes than length, the first length
            // bytes are copied into a pooled direct buffer, so the stored buffer holds exactly
            // this write.
            if (byteBuf.readableBytes() > length) {
                ByteBuf buffer = alloc.directBuffer(length);
                buffer.writeBytes(byteBuf, 0, length);
                byteBuf.release();
                byteBuf = buffer;
            }
            ByteBuf buff = file.getBuff();
            // The first write returns here before the threshold check, so a single write larger
            // than the threshold stays in memory until the next write.
            if (buff == null) {
                file.setBuff(byteBuf);
                return;
            }
            // addComponent with true moves the writer index, so the composite's readableBytes
            // grows with each write; a single earlier buffer is first wrapped into a new
            // composite.
            if (buff instanceof CompositeByteBuf) {
                CompositeByteBuf composite = (CompositeByteBuf) buff;
                composite.addComponent(true, byteBuf);
            } else {
                CompositeByteBuf composite = alloc.compositeBuffer();
                composite.addComponent(true, buff);
                composite.addComponent(true, byteBuf);
                file.setBuff(composite);
            }

            // Example: with the 8 MiB threshold, writes of 3 MiB each cross it on the third one (9
            // MiB). The 9 MiB held in memory go to block files and are released, and later writes
            // take the big-file branch.
            if (file.getOffset() > bigFileThreshold) {
                file.setBigFile(true);
                writeDataToBlockFile(file, file.getBuff(), file.getBuff().readableBytes());
                file.getBuff().release();
                file.setBuff(null);
            }
        } finally {
            file.getLock().unlock();
        }
    }

    @SuppressWarnings("checkstyle:innerassignment")
    public void writeDataToBlockFile(BackupFileV2 file, ByteBuf data, int length) throws Exception {
        PartBlock currentBlock = file.getCurrentBlock();
        int offset = 0;
        int remainingLength = length;
        while (remainingLength > 0) {
            if (currentBlock == null) {
                currentBlock = new PartBlock(file, sessionDir.getAbsolutePath(), file.getPartNum().incrementAndGet());
                file.setCurrentBlock(currentBlock);
            }
            // 计算当前块可写入的长度
            @SuppressWarnings("checkstyle:MagicNumber")
            int bytesCanWrite = Math.toIntExact(Math.min(remainingLength, ((long) partSize << 20) - currentBlock.getBlockOffset()));
            // 写入数据到当前块
            currentBlock.write(data, offset, bytesCanWrite);
            offset += bytesCanWrite;
            remainingLength -= bytesCanWrite;
            if (currentBlock.getBlockOffset() >= ((long) partSize << 20)) {
                currentBlock.writeFinish(false);
                uploadPart(currentBlock);
                currentBlock = null;
                file.setCurrentBlock(null);
            }
        }
    }

    public abstract void uploadPart(PartBlock block) throws Exception;

    public abstract void putObject(BackupFileV2 file) throws Exception;

    public abstract void initPartUpload(BackupFileV2 file) throws Exception;

    public abstract void completePartUpload(BackupFileV2 file) throws Exception;

    public abstract void abortPartUpload(BackupFileV2 file);

    public abstract ReadRes read(String path, long offset, int length) throws Exception;

    public abstract ReadRes seqRead(String path, long offset, int length) throws IOException;

    public abstract ReadRes randomRead(String path, long offset, int length) throws IOException;

    public void closeFile(String path) throws Exception {
        closeFile(path, false);
    }

    /**
     * Only a file in FILE_WRITING state is uploaded; any other file just has its read stream
     * closed, its current block file deleted and its entry removed. With abort set, the upload of
     * a writing file is aborted instead of completed.
     */
    public void closeFile(String path, boolean abort) throws Exception {
        lastUseTime = System.currentTimeMillis();
        BackupFileV2 file = openedFiles.get(path);
        if (file == null) {
            throw new RuntimeException("File {" + path + "} not open");
        }
        checkErrorAndAbortPartUpload(file);
        if (file.getFlag() == BackupFileV2.FileFlag.FILE_WRITING) {
            file.setFlag(BackupFileV2.FileFlag.FILE_CLOSING);
            // The last block of a big file is usually partial; it is finished with true here,
            // while full blocks in writeDataToBlockFile get false.
            if (file.isBigFile() && file.getCurrentBlock() != null) {
                PartBlock currentBlock = file.getCurrentBlock();
                currentBlock.writeFinish(true);
            }
            if (abort) {
                abortPartUpload(file);
            } else {
                // A non-blank uploadId selects the multipart path; without one, the buffered file
                // goes up in a single putObject.
                if (StringUtils.isNotBlank(file.getUploadId())) {
                    if (file.getCurrentBlock() != null) {
                        uploadPart(file.getCurrentBlock());
                    }
                    // Polls every 100 ms until uploadCount reaches partNum, the number of blocks
                    // created, then checks again for a failure recorded during those uploads.
                    while (file.getUploadCount().get() < file.getPartNum().get()) {
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                    checkErrorAndAbortPartUpload(file);
                    try {
                        completePartUpload(file);
                    } catch (Exception e) {
                        abortPartUpload(file);
                        throw e;
                    }
                } else {
                    putObject(file);
                }
            }
        }
        if (file.getReadInputStream() != null) {
            file.getReadInputStream().close();
        }
        // Deletes the local block file still held by the file, for example one left behind after
        // an abort.
        if (file.getCurrentBlock() != null) {
            file.getCurrentBlock().deleteFile();
        }
        file.setFlag(BackupFileV2.FileFlag.FILE_CLOSED);
        openedFiles.remove(path);
    }

    /**
     * Shared check for a failure stored on the file: the upload is aborted first and the stored
     * exception is rethrown, so the same exception can surface on both write and close.
     */
    private void checkErrorAndAbortPartUpload(BackupFileV2 file) throws Exception {
        if (file.getException() != null) {
            abortPartUpload(file);
            throw file.getException();
        }
    }

    public abstract DelInfo delete(String path) throws Exception;

    public abstract void shutdown(boolean force) throws Exception;

    public abstract List<ObjInfo> listFiles(String prefix, boolean recursive, boolean withDirs) throws Exception;

    public abstract List<String> listBucket() throws Exception;

    public abstract void copyFile(String srcPath, String destPath, Map<String, String> attrs, String contentType) throws Exception;

    public abstract void copyFile(String srcPath, String destPath) throws Exception;

    public abstract void renameFile(String oldPath, String newPath) throws Exception;

    public abstract void setAttr(String path, Map<String, String> attrs, String contentType) throws Exception;

    public abstract ObjectAttr getAttr(String path) throws Exception;

    public abstract boolean dirExists(String path) throws Exception;

    public long getSessionId() {
        return sessionId;
    }

    public boolean isOpen() {
        return open;
    }

    public Map<String, BackupFileV2> getOpenedFiles() {
        return openedFiles;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }
}
