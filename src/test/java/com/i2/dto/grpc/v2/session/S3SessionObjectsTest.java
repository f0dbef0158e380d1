/*
 * Checks a BaseSession's object operations against the S3Proxy server from SessionTestBase: paged
 * and recursive listing, folder and object copy with metadata, rename, delete counts, bucket
 * listing with a bad key, and shutdown with and without cancel. Each test opens its own session
 * and works under its own key prefix, so tests sharing the bucket do not see each other's objects.
 * Results are checked through the session and through stored, which returns null for a missing
 * key. randomBytes must give the same bytes for the same length, since a second call is compared
 * against what was uploaded.
 */
package com.i2.dto.grpc.v2.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.i2.dto.grpc.mode.DelInfo;
import com.i2.dto.grpc.mode.ObjInfo;
import com.i2.dto.grpc.mode.ObjectAttr;
import com.i2.dto.grpc.util.IsFileException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jclouds.blobstore.util.ForwardingBlobStore;
import org.junit.jupiter.api.Test;

class S3SessionObjectsTest extends SessionTestBase {

    @Test
    void listsAFolderPageByPage() throws Exception {
        BaseSession session = open(50);
        upload(session, "list/a.txt", randomBytes(3));
        upload(session, "list/b.txt", randomBytes(5));
        upload(session, "list/sub/c.txt", randomBytes(2));

        // A non-recursive listing returns files with their sizes and the subfolder as a
        // "list/sub/" entry of length 0. Paths have no leading slash.
        List<ObjInfo> page = session.listFiles("list", false, true);
        assertEquals(Map.of("list/a.txt", 3L, "list/b.txt", 5L, "list/sub/", 0L), entries(page));
        assertEquals(List.of("list/sub/"), page.stream().filter(ObjInfo::isDir).map(ObjInfo::getPath).collect(Collectors.toList()));
        // The same call again returns null once every entry has been returned, so the session
        // keeps its place between calls for the same folder.
        assertNull(session.listFiles("list", false, true));

        // A recursive listing with the last flag false returns every file beneath the folder, with
        // a leading slash and no directory entries.
        List<ObjInfo> all = session.listFiles("list", true, false);
        assertEquals(Map.of("/list/a.txt", 3L, "/list/b.txt", 5L, "/list/sub/c.txt", 2L), entries(all));
        assertTrue(all.stream().noneMatch(ObjInfo::isDir));

        // Listing a file path throws IsFileException carrying that file's entry, here list/b.txt
        // with length 5.
        IsFileException e = assertThrows(IsFileException.class, () -> session.listFiles("list/b.txt", false, true));
        assertEquals("list/b.txt", e.getObjInfos().get(0).getPath());
        assertEquals(5L, e.getObjInfos().get(0).getLength());

        // dirExists is true for a prefix with objects beneath it and false otherwise.
        assertTrue(session.dirExists("list/sub"));
        assertFalse(session.dirExists("list/none"));
    }

    @Test
    void copiesAFolderWithMetadataAndContentType() throws Exception {
        BaseSession session = open(50);
        session.openFile("copy/src/a.txt", 1);
        // setAttr is called between openFile and write; its metadata and content type must be
        // present on the stored object after closeFile.
        session.setAttr("copy/src/a.txt", Map.of("owner", "alice"), "application/json");
        session.write("copy/src/a.txt", ByteBuffer.wrap(randomBytes(7)), 7);
        session.closeFile("copy/src/a.txt");
        // This key repeats the source prefix inside itself. The assert below checks that only the
        // leading prefix is replaced, giving copy/dst/copy/src/b.txt.
        upload(session, "copy/src/copy/src/b.txt", randomBytes(9));

        // A folder copy keeps each object's user metadata.
        session.copyFile("copy/src", "copy/dst");
        assertArrayEquals(randomBytes(7), stored("copy/dst/a.txt"));
        assertArrayEquals(randomBytes(9), stored("copy/dst/copy/src/b.txt"));
        assertEquals(Map.of("owner", "alice"), session.getAttr("copy/dst/a.txt").getUserMetadata());

        // A single-object copy merges the extra metadata with the source's, keeping owner and
        // adding stage, and sets the new content type.
        session.copyFile("copy/src/a.txt", "copy/typed.txt", Map.of("stage", "2"), "text/plain");
        ObjectAttr attr = session.getAttr("copy/typed.txt");
        assertEquals(Map.of("owner", "alice", "stage", "2"), attr.getUserMetadata());
        assertEquals("text/plain", attr.getContentType());
    }

    @Test
    void copiesAnObjectOverThePartSizeInParts() throws Exception {
        // On a session opened with 5, the 6 MiB copy is expected to go through in two parts, as
        // the -2 checksum suffix checks.
        BaseSession session = open(5);
        byte[] data = randomBytes(6 * MIB);
        upload(session, "copy/big.bin", data);

        session.copyFile("copy/big.bin", "copy/big-copy.bin");
        assertArrayEquals(data, stored("copy/big-copy.bin"));
        assertTrue(session.getAttr("copy/big-copy.bin").getChecksum().endsWith("-2"));
    }

    @Test
    void renamesAFile() throws Exception {
        BaseSession session = open(50);
        upload(session, "rename/old.txt", randomBytes(4));
        // old.txt.bak starts with the source key. The asserts check that the rename moves only the
        // exact key and does not treat it as a folder prefix.
        upload(session, "rename/old.txt.bak", randomBytes(5));

        session.renameFile("rename/old.txt", "rename/new.txt");
        assertArrayEquals(randomBytes(4), stored("rename/new.txt"));
        assertNull(stored("rename/old.txt"));
        assertArrayEquals(randomBytes(5), stored("rename/old.txt.bak"));
        assertNull(stored("rename/new.txt.bak"));
    }

    @Test
    void deletesFilesFoldersAndNothing() throws Exception {
        BaseSession session = open(50);
        upload(session, "del/one.txt", randomBytes(6));
        // delete reports the object count and total bytes: here 1 object of 6 bytes.
        assertDeleted(1, 6, session.delete("del/one.txt"));
        assertNull(stored("del/one.txt"));

        // Written with writePieces rather than upload. The delete must still report its 8 bytes
        // and leave nothing in getOpenedFiles.
        writePieces(session, "del/open.txt", randomBytes(8));
        assertDeleted(1, 8, session.delete("del/open.txt"));
        assertNull(stored("del/open.txt"));
        assertTrue(session.getOpenedFiles().isEmpty());

        upload(session, "del/dir/a.txt", randomBytes(1));
        upload(session, "del/dir/b.txt", randomBytes(2));
        upload(session, "del/dir/sub/c.txt", randomBytes(3));
        // A folder delete covers nested keys: 3 objects, 1 + 2 + 3 = 6 bytes.
        assertDeleted(3, 6, session.delete("del/dir"));
        assertFalse(session.dirExists("del/dir"));

        // A path with nothing under it reports 0 and 0 instead of throwing.
        assertDeleted(0, 0, session.delete("del/none"));
    }

    @Test
    void deleteThrowsWhenTheStoreRefusesTheBulkDelete() throws Exception {
        // The object is put through the normal server first, so it lands in the shared store.
        upload(open(50), "refused/a.txt", randomBytes(1));

        // The second server serves the same store but refuses every bulk removal. The session is
        // expected to surface this as AmazonS3Exception.
        S3ProxyStandIn refusing = S3ProxyStandIn.startOnFreePort(new ForwardingBlobStore(standIn.getBlobStore()) {
            @Override
            public void removeBlobs(String container, Iterable<String> names) {
                throw new IllegalStateException("deletes refused");
            }
        });
        try {
            BaseSession session = builder().setUrl(refusing.getUrl()).build();
            session.open();
            assertThrows(AmazonS3Exception.class, () -> session.delete("refused"));
            session.shutdown(false);
        } finally {
            // Stopped in finally so a failed assert does not leave the server running; the shared
            // store keeps its data.
            refusing.stop();
        }
        // The refused delete must leave the object in place.
        assertArrayEquals(randomBytes(1), stored("refused/a.txt"));
    }

    @Test
    void listsBucketsAndRefusesWrongKeys() throws Exception {
        BaseSession session = open(50);
        upload(session, "buckets/a.txt", randomBytes(1));
        assertTrue(session.listBucket().contains(standIn.getBucket()));
        assertTrue(session.dirExists("buckets"));

        // This session is built but never opened. listBucket with a wrong secret must throw and
        // leave the session closed.
        BaseSession wrongKey = builder().setSecretKey("wrong").build();
        assertThrows(Exception.class, wrongKey::listBucket);
        assertFalse(wrongKey.isOpen());
    }

    @Test
    void shutdownUploadsOpenFilesOrAbortsThem() throws Exception {
        BaseSession session = open(50);
        writePieces(session, "shutdown/kept.txt", randomBytes(10));
        // shutdown(false) must upload the file writePieces left open and remove the session
        // directory.
        session.shutdown(false);
        assertArrayEquals(randomBytes(10), stored("shutdown/kept.txt"));
        assertFalse(sessionDir(session).exists());

        BaseSession cancelled = open(5);
        writePieces(cancelled, "shutdown/cancelled.bin", randomBytes(11 * MIB));
        // shutdown(true) must discard the open file instead. The store must hold neither the
        // object nor an unfinished multipart upload, and the session directory must be gone.
        cancelled.shutdown(true);
        assertNull(stored("shutdown/cancelled.bin"));
        assertTrue(standIn.getBlobStore().listMultipartUploads(standIn.getBucket()).isEmpty());
        assertFalse(sessionDir(cancelled).exists());
    }

    private static Map<String, Long> entries(List<ObjInfo> objInfos) {
        // toMap throws IllegalStateException on a duplicate path, so a listing that returns an
        // entry twice fails the test.
        return objInfos.stream().collect(Collectors.toMap(ObjInfo::getPath, ObjInfo::getLength));
    }

    private static void assertDeleted(int fileCount, long size, DelInfo delInfo) {
        assertEquals(fileCount, delInfo.getFileCount());
        assertEquals(size, delInfo.getSize());
    }
}
