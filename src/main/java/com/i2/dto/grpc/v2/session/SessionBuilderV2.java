/*
 * Collects connection settings through chained setters and turns them into an S3Session. build
 * first checks that accessKey, secretKey and url are not blank, then copies every setting onto the
 * new session's fields. The session starts with open set to false and gets a fresh id from a
 * shared SnowflakeIdWorker.
 */
package com.i2.dto.grpc.v2.session;

import com.i2.dto.grpc.util.SnowflakeIdWorker;

import org.apache.commons.lang3.StringUtils;

public class SessionBuilderV2 {

    /**
     * Static, so every builder draws session ids from one generator, created with both constructor
     * arguments set to 1.
     */
    private static final SnowflakeIdWorker ID_WORKER = new SnowflakeIdWorker(1, 1);

    protected String accessKey;

    protected String secretKey;

    protected String url;

    protected int type;

    /**
     * Block size in MiB for multipart uploads, since BaseSession shifts it left by 20 bits; the
     * default 50 gives 52428800-byte parts.
     */
    private int partSize = 50;

    private String bucket;

    private int t;

    private int id;

    /**
     * These stay null unless set, and build copies them as they are, so an unset sslVerify
     * replaces the session's own "false" default with null.
     */
    private String signer = null;
    private String region = null;
    private String style = null;
    private String sslVerify = null;

    private SessionBuilderV2() {

    }

    public static SessionBuilderV2 newBuilder() {
        return new SessionBuilderV2();
    }

    /**
     * Each call returns a new session with its own id, so one builder can produce several sessions
     * with the same settings.
     */
    public BaseSession build() {
        validate();
        BaseSession session = new S3Session();
        session.type = "s3";
        session.accessKey = this.accessKey;
        session.secretKey = this.secretKey;
        session.url = this.url;
        session.partSize = this.partSize;
        session.open = false;
        session.bucket = this.bucket;
        session.lastUseTime = System.currentTimeMillis();
        session.t = this.t;
        session.id = this.id;
        session.sessionId = ID_WORKER.nextId();
        session.signer = signer;
        session.region = region;
        session.style = style;
        session.sslVerify = sslVerify;
        return session;
    }

    public SessionBuilderV2 setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public SessionBuilderV2 setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public SessionBuilderV2 setUrl(String url) {
        this.url = url;
        return this;
    }

    public SessionBuilderV2 setType(int type) {
        this.type = type;
        return this;
    }

    public SessionBuilderV2 setPartSize(int partSize) {
        this.partSize = partSize;
        return this;
    }

    public SessionBuilderV2 setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public SessionBuilderV2 setT(int t) {
        this.t = t;
        return this;
    }

    public SessionBuilderV2 setId(int id) {
        this.id = id;
        return this;
    }

    public SessionBuilderV2 setSinger(String signer) {
        this.signer = signer;
        return this;
    }

    public SessionBuilderV2 setRegion(String region) {
        this.region = region;
        return this;
    }

    public SessionBuilderV2 setStyle(String style) {
        this.style = style;
        return this;
    }

    public SessionBuilderV2 setSslVerify(String sslVerify) {
        this.sslVerify = sslVerify;
        return this;
    }

    /**
     * Gathers every blank required field before throwing, so the message lists all of them in
     * check order; with accessKey and url blank it reads "[accessKey,url] cannot be blank".
     * builder is never null once pass is false.
     */
    private void validate() {
        boolean pass = true;
        StringBuilder builder = null;
        if (StringUtils.isBlank(accessKey)) {
            builder = new StringBuilder();
            builder.append("accessKey");
            pass = false;
        }

        if (StringUtils.isBlank(secretKey)) {
            if (builder == null) {
                builder = new StringBuilder();
            } else {
                builder.append(",");
            }
            builder.append("secretKey");
            pass = false;
        }

        if (StringUtils.isBlank(url)) {
            if (builder == null) {
                builder = new StringBuilder();
            } else {
                builder.append(",");
            }
            builder.append("url");
            pass = false;
        }

        if (!pass) {
            throw new IllegalArgumentException("[" + builder + "] cannot be blank");
        }
    }
}
