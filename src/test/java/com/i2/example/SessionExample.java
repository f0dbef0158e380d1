/*
 * Drives the session API end to end against the store settings from S3ProxyStandIn.loadSettings.
 * It builds and opens one session, then writes a file with user metadata, reads it back and lists
 * its folder. The finally block shuts the session down even when a step throws.
 */
package com.i2.example;

import com.i2.dto.grpc.mode.ObjInfo;
import com.i2.dto.grpc.mode.ReadRes;
import com.i2.dto.grpc.v2.session.BaseSession;
import com.i2.dto.grpc.v2.session.S3ProxyStandIn;
import com.i2.dto.grpc.v2.session.SessionBuilderV2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A caller of the library: uploads a small file to the S3 store of stubs/s3proxy.properties (the
 * S3Proxy stand-in), reads it back, lists its folder and shuts the session down.
 */
public class SessionExample {

    public static void main(String[] args) throws Exception {
        Properties store = S3ProxyStandIn.loadSettings();

        // Each builder setting comes from a named property. A missing key yields null, which build
        // is expected to report as blank.
        BaseSession session = SessionBuilderV2.newBuilder()
                .setAccessKey(store.getProperty("s3proxy.identity"))
                .setSecretKey(store.getProperty("s3proxy.credential"))
                .setUrl(store.getProperty("s3proxy.endpoint"))
                .setBucket(store.getProperty("s3proxy.bucket"))
                .setStyle("Path")
                .build();
        session.open();
        try {
            String path = "example/hello.txt";
            byte[] content = "Hello from the session layer".getBytes(StandardCharsets.UTF_8);
            session.openFile(path, 1);
            // The attributes are set after openFile and before the write, inside the same open and
            // close span as the data.
            session.setAttr(path, Collections.singletonMap("author", "example"), "text/plain");
            session.write(path, ByteBuffer.wrap(content), content.length);
            session.closeFile(path);
            // The metadata is read back only after closeFile, when the upload is complete.
            System.out.println("Uploaded " + path + ": " + session.getAttr(path).getUserMetadata());

            session.openFile(path, 0);
            // This asks for up to 1024 bytes from offset 0. The text is shorter, so
            // res.getLength() rather than the buffer size bounds the decoded string.
            ReadRes res = session.read(path, 0, 1024);
            session.closeFile(path);
            System.out.println("Read back: " + new String(res.getData(), 0, res.getLength(), StandardCharsets.UTF_8));

            List<ObjInfo> listing = session.listFiles("example", false, true);
            for (ObjInfo objInfo : listing) {
                System.out.println("Listed: " + objInfo.getPath() + " (" + objInfo.getLength() + " bytes, dir " + objInfo.isDir() + ")");
            }
        } finally {
            session.shutdown(false);
        }
    }
}
