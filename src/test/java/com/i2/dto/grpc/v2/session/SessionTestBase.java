/*
 * Session tests extend this base to share one S3ProxyStandIn server per test class, started before
 * any test and stopped after all of them, and reached by the helpers through the static standIn
 * field. A test gets sessions from open, which records them so shutdownSessions can close whatever
 * is still open when the test ends. upload and writePieces push bytes through the session API,
 * while stored reads the object straight from the blob store, so a test can compare what it wrote
 * with what landed.
 */
package com.i2.dto.grpc.v2.session;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jclouds.blobstore.domain.Blob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the S3 stand-in for a test class, opens sessions on it and shuts them down after each
 * test; checks what the store holds through the store's own client.
 */
abstract class SessionTestBase {

    /**
     * 1 << 20 is 1,048,576 bytes, the largest single write that writePieces issues.
     */
    static final int MIB = 1 << 20;

    static S3ProxyStandIn standIn;

    /**
     * JUnit makes a new instance per test method by default, so this list only ever holds the
     * current test's sessions.
     */
    private final List<BaseSession> sessions = new ArrayList<>();

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = S3ProxyStandIn.startOnFreePort();
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @AfterEach
    void shutdownSessions() throws Exception {
        for (BaseSession session : sessions) {
            // Sessions a test already shut down itself are skipped, so this loop never shuts one
            // twice.
            if (session.isOpen()) {
                session.shutdown(true);
            }
        }
    }

    SessionBuilderV2 builder() {
        return SessionBuilderV2.newBuilder()
                .setAccessKey(standIn.getIdentity())
                .setSecretKey(standIn.getCredential())
                .setUrl(standIn.getUrl())
                .setBucket(standIn.getBucket())
                .setStyle("Path");
    }

    BaseSession open(int partSize) throws Exception {
        // The session is recorded only after open succeeds, so a failed open leaves nothing for
        // shutdownSessions to handle.
        BaseSession session = builder().setPartSize(partSize).build();
        session.open();
        sessions.add(session);
        return session;
    }

    static File sessionDir(BaseSession session) {
        // Resolves cache/<sessionId> against the working directory and creates nothing.
        return new File("cache", String.valueOf(session.getSessionId()));
    }

    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable: the same size gives the same bytes
        // on every run.
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Writes data to path through the session in pieces of at most one MiB, then closes it.
     */
    static void upload(BaseSession session, String path, byte[] data) throws Exception {
        writePieces(session, path, data);
        session.closeFile(path);
    }

    static void writePieces(BaseSession session, String path, byte[] data) throws Exception {
        session.openFile(path, 1);
        // For 2.5 MiB of data this writes 1 MiB at offset 0, 1 MiB at MIB and 0.5 MiB at 2 * MIB;
        // for empty data only openFile runs.
        for (int offset = 0; offset < data.length; offset += MIB) {
            int length = Math.min(MIB, data.length - offset);
            session.write(path, ByteBuffer.wrap(data, offset, length), length);
        }
    }

    /**
     * The object's bytes as the store holds them, or null when there is none.
     */
    static byte[] stored(String key) throws Exception {
        Blob blob = standIn.getBlobStore().getBlob(standIn.getBucket(), key);
        // The whole payload is read into memory, so this suits test-sized objects.
        return blob == null ? null : blob.getPayload().openStream().readAllBytes();
    }
}
