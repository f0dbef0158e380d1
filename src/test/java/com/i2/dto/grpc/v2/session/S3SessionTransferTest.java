/*
 * Covers a BaseSession's open and data paths against the S3Proxy server: opening with a URL
 * without scheme and the v2 signer, small uploads with attributes, rejected writes, large uploads
 * in parts or as one object, abort, and reads in order and out of order.
 */
package com.i2.dto.grpc.v2.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.i2.dto.grpc.mode.ObjectAttr;
import com.i2.dto.grpc.mode.ReadRes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class S3SessionTransferTest extends SessionTestBase {

    @Test
    void opensOnAUrlWithoutSchemeWithV2SignerOnce() throws Exception {
        BaseSession session = builder().setUrl(standIn.getUrl().substring("http://".length())).setSinger("v2").build();
        session.open();
        try {
            assertTrue(session.isOpen());
            assertTrue(sessionDir(session).isDirectory());
            // getAttr on a missing key returns null instead of throwing.
            assertNull(session.getAttr("open/none.txt"));
            // A second open on an open session throws IllegalStateException.
            assertThrows(IllegalStateException.class, session::open);
        } finally {
            // Shutdown runs in finally, so the session directory is removed even when an assert
            // fails.
            session.shutdown(false);
        }
    }

    @Test
    void uploadsASmallFileWithItsAttributes() throws Exception {
        BaseSession session = open(50);
        session.openFile("small/a.txt", 1);
        session.setAttr("small/a.txt", Map.of("owner", "alice"), "text/plain");
        session.write("small/a.txt", ByteBuffer.wrap("hello ".getBytes(StandardCharsets.UTF_8)), 6);
        // Only the first length bytes of a larger buffer are taken.
        session.write("small/a.txt", ByteBuffer.wrap("world!!!".getBytes(StandardCharsets.UTF_8)), 5);
        session.closeFile("small/a.txt");

        assertEquals("hello world", new String(stored("small/a.txt"), StandardCharsets.UTF_8));
        ObjectAttr attr = session.getAttr("small/a.txt");
        // 11 bytes, from 6 in the first write and 5 in the second.
        assertEquals(11, attr.getSize());
        assertEquals("alice", attr.getUserMetadata().get("owner"));
        assertEquals("text/plain", attr.getContentType());
        assertNull(session.getAttr("small/missing.txt"));
    }

    @Test
    void rejectsWritesToAClosedPathAndPastTheBuffer() throws Exception {
        BaseSession session = open(50);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> session.write("small/none.txt", ByteBuffer.allocate(4), 4));
        // The message has exactly the form "File {path} not open".
        assertEquals("File {small/none.txt} not open", e.getMessage());

        session.openFile("small/b.txt", 2);
        // Asking for 5 bytes from a 4-byte buffer must fail with IOException.
        assertThrows(IOException.class, () -> session.write("small/b.txt", ByteBuffer.allocate(4), 5));
    }

    @Test
    void uploadsALargeFileInParts() throws Exception {
        BaseSession session = open(5);
        byte[] data = randomBytes(12 * MIB + 12345);
        // On a session opened with 5, this 12 MiB + 12345 byte upload must store in three parts,
        // per the -3 checksum. Afterwards the session directory is empty, so every part file was
        // removed.
        upload(session, "large/parts.bin", data);

        assertArrayEquals(data, stored("large/parts.bin"));
        assertTrue(session.getAttr("large/parts.bin").getChecksum().endsWith("-3"));
        assertEquals(0, sessionDir(session).list().length);
    }

    @Test
    void putsALargeFileUnderOnePartAsOneObject() throws Exception {
        BaseSession session = open(50);
        // On a session opened with 50, a 9 MiB file must be stored intact with no part files left
        // behind.
        byte[] data = randomBytes(9 * MIB);
        upload(session, "large/single.bin", data);

        assertArrayEquals(data, stored("large/single.bin"));
        assertEquals(0, sessionDir(session).list().length);
    }

    @Test
    void abortLeavesNoObjectAndNoUpload() throws Exception {
        BaseSession session = open(5);
        writePieces(session, "large/aborted.bin", randomBytes(11 * MIB));
        // closeFile with true aborts: the store must hold neither the object nor an unfinished
        // multipart upload.
        session.closeFile("large/aborted.bin", true);

        assertNull(stored("large/aborted.bin"));
        assertTrue(standIn.getBlobStore().listMultipartUploads(standIn.getBucket()).isEmpty());
    }

    @Test
    void readsInOrderThenAtOtherOffsets() throws Exception {
        BaseSession session = open(50);
        upload(session, "read/digits.txt", "0123456789".getBytes(StandardCharsets.UTF_8));

        session.openFile("read/digits.txt", 0);
        // Reads at 0, 4 and 8, then back to 2 and forward to 5. At 8 a request for 4 bytes gets
        // only the 2 that remain. At offset 10, the object's length, the result is empty.
        assertRead("0123", session.read("read/digits.txt", 0, 4));
        assertRead("4567", session.read("read/digits.txt", 4, 4));
        assertRead("89", session.read("read/digits.txt", 8, 4));
        assertRead("234", session.read("read/digits.txt", 2, 3));
        assertRead("56", session.read("read/digits.txt", 5, 2));
        assertRead("", session.read("read/digits.txt", 10, 4));
        session.closeFile("read/digits.txt");
    }

    @Test
    void refusesToReadAWritingFileAndFailsAtOnceOnAMissingObject() throws Exception {
        BaseSession session = open(50);
        session.openFile("read/writing.txt", 64);
        // Reading a path that is open for writing throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> session.read("read/writing.txt", 0, 1));

        session.openFile("read/missing.txt", 0);
        // A missing object fails at once with its 404, in line with RetryUtilTest, where a 404 is
        // not retried.
        AmazonS3Exception e = assertThrows(AmazonS3Exception.class, () -> session.read("read/missing.txt", 0, 1));
        assertEquals(404, e.getStatusCode());
    }

    private static void assertRead(String expected, ReadRes res) {
        // copyOf trims data to length, because data may hold more bytes than were read.
        assertEquals(expected, new String(Arrays.copyOf(res.getData(), res.getLength()), StandardCharsets.UTF_8));
    }
}
