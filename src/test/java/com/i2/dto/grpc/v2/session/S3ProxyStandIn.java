/*
 * Runs an S3Proxy server in front of a jclouds BlobStore built from the file's provider and
 * overrides, after creating the configured bucket in that store. Each instance keeps the server,
 * the store and the settings it started with. getUrl rebuilds the address from the configured
 * scheme and host plus the port the server actually bound, which matters when the configured port
 * is 0. A second server can run over an existing store, so a test can wrap the store, for example
 * to make calls fail, while sharing its data.
 */
package com.i2.dto.grpc.v2.session;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Stand-in for the S3-compatible object store: S3Proxy over its in-memory transient backend,
 * with the settings of stubs/s3proxy.properties and their bucket made through the store itself.
 * The tests start it in-process on a free loopback port; main runs it on the configured endpoint
 * for the README example.
 */
public final class S3ProxyStandIn {

    private final S3Proxy s3Proxy;

    private final BlobStore blobStore;

    private final Properties properties;

    private S3ProxyStandIn(S3Proxy s3Proxy, BlobStore blobStore, Properties properties) {
        this.s3Proxy = s3Proxy;
        this.blobStore = blobStore;
        this.properties = properties;
    }

    public static void main(String[] args) throws Exception {
        Properties properties = loadSettings();
        S3ProxyStandIn standIn = start(properties, newBlobStore(properties));
        System.out.println("S3 stand-in listening at " + standIn.getUrl() + " with bucket " + standIn.getBucket());
        // Joining the current thread never returns, so the process keeps serving until it is
        // killed.
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-in on a free loopback port.
     */
    public static S3ProxyStandIn startOnFreePort() throws Exception {
        Properties properties = freePortSettings();
        return start(properties, newBlobStore(properties));
    }

    /**
     * Starts another stand-in on a free loopback port, serving the given store.
     */
    public static S3ProxyStandIn startOnFreePort(BlobStore blobStore) throws Exception {
        return start(freePortSettings(), blobStore);
    }

    private static Properties freePortSettings() throws IOException {
        Properties properties = loadSettings();
        // Port 0 lets the operating system pick a free port. The real port is read back from the
        // server in getUrl.
        properties.setProperty("s3proxy.endpoint", "http://127.0.0.1:0");
        return properties;
    }

    public static Properties loadSettings() throws IOException {
        Properties properties = new Properties();
        // The relative path resolves against the working directory, so callers must run from the
        // project root. A missing file throws an IOException.
        try (InputStream inputStream = Files.newInputStream(Paths.get("stubs", "s3proxy.properties"))) {
            properties.load(inputStream);
        }
        return properties;
    }

    private static BlobStore newBlobStore(Properties properties) {
        // jclouds.provider picks the backend, and overrides passes every setting, including the
        // s3proxy ones, to jclouds.
        BlobStore blobStore = ContextBuilder.newBuilder(properties.getProperty("jclouds.provider"))
                .overrides(properties)
                .build(BlobStoreContext.class)
                .getBlobStore();
        // A null location means the provider's default. The bucket is created before the server
        // starts, so it exists at the first request.
        blobStore.createContainerInLocation(null, properties.getProperty("s3proxy.bucket"));
        return blobStore;
    }

    private static S3ProxyStandIn start(Properties properties, BlobStore blobStore) throws Exception {
        S3Proxy s3Proxy = S3Proxy.Builder.fromProperties(properties).blobStore(blobStore).build();
        s3Proxy.start();
        // start may return before the server accepts connections, so the state is polled every 10
        // ms until it reports STARTED.
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(10);
        }
        return new S3ProxyStandIn(s3Proxy, blobStore, properties);
    }

    public void stop() throws Exception {
        // Stops only the server. The store and its data stay, so a server wrapping a shared store
        // can be stopped while tests keep reading that store.
        s3Proxy.stop();
    }

    /**
     * The store's own view of its objects, beside the S3 interface.
     */
    public BlobStore getBlobStore() {
        return blobStore;
    }

    public String getUrl() {
        URI endpoint = URI.create(properties.getProperty("s3proxy.endpoint"));
        return endpoint.getScheme() + "://" + endpoint.getHost() + ":" + s3Proxy.getPort();
    }

    public String getIdentity() {
        return properties.getProperty("s3proxy.identity");
    }

    public String getCredential() {
        return properties.getProperty("s3proxy.credential");
    }

    public String getBucket() {
        return properties.getProperty("s3proxy.bucket");
    }
}
