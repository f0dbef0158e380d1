/*
 * Spools one part's bytes to a temporary file in dir through a stream opened in the constructor.
 * write appends bytes and adds them to blockOffset. writeFinish closes the stream and records
 * whether this is the last part, and deleteFile removes everything. The owning BackupFileV2 and
 * the part number travel with the block, so whoever uploads it can find both.
 */
package com.i2.dto.grpc.mode;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * One part of a large upload, kept in a file of its own under the session folder until it is
 * uploaded.
 */
public class PartBlock {

    private final BackupFileV2 file;

    private final int blockNum;

    private final File blockFile;

    private final OutputStream outputStream;

    private long blockOffset;

    private boolean lastPart;

    public PartBlock(BackupFileV2 file, String dir, int blockNum) throws IOException {
        this.file = file;
        this.blockNum = blockNum;
        // createTempFile inserts a random middle into the name, so two blocks with the same number
        // do not collide. It throws IOException if dir does not exist.
        this.blockFile = File.createTempFile("part-" + blockNum + "-", ".tmp", new File(dir));
        // Opened here, so every PartBlock holds an open file handle until writeFinish or
        // deleteFile.
        this.outputStream = new FileOutputStream(blockFile);
    }

    /**
     * Appends length bytes of data, starting offset bytes after its reader index.
     */
    public void write(ByteBuf data, int offset, int length) throws IOException {
        // Reads at an absolute index, so data's reader index does not move and the caller must
        // advance it. Example: readerIndex 10 and offset 4 copy from index 14.
        data.getBytes(data.readerIndex() + offset, outputStream, length);
        // Equals the part's size so far, because every write appends.
        blockOffset += length;
    }

    /**
     * Closes the part file; no more data is written to it.
     */
    public void writeFinish(boolean lastPart) throws IOException {
        this.lastPart = lastPart;
        // Any write after this fails with IOException from the closed stream.
        outputStream.close();
    }

    /**
     * Closes and removes the part file. Calling it again does nothing.
     */
    public void deleteFile() {
        // Closes the stream first so the file is not held open while it is deleted. Neither call
        // throws, which makes this usable on error paths.
        IOUtils.closeQuietly(outputStream);
        FileUtils.deleteQuietly(blockFile);
    }

    public BackupFileV2 getFile() {
        return file;
    }

    public int getBlockNum() {
        return blockNum;
    }

    public File getBlockFile() {
        return blockFile;
    }

    public long getBlockOffset() {
        return blockOffset;
    }

    public boolean isLastPart() {
        return lastPart;
    }
}
