/*
 * Connects one session to an S3-compatible object store. open() builds the client and a
 * per-session local cache directory, and every later upload, read, list, copy, rename, delete and
 * attribute call goes through that one client. Large files go up as multipart uploads whose parts
 * run on a lazily created pool, and bulk deletes share that pool; threadTotal counts the pending
 * tasks of both kinds so shutdown can wait for them. Reads keep one sequential stream per open
 * file and switch to ranged GETs once a caller jumps. Archived objects trigger a restore request
 * and stay in a cache until their storage class shows them readable.
 */
package com.i2.dto.grpc.v2.session;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.CopyPartRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.RestoreObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.i2.dto.grpc.mode.BackupFileV2;
import com.i2.dto.grpc.mode.DelInfo;
import com.i2.dto.grpc.mode.ObjInfo;
import com.i2.dto.grpc.mode.ObjectAttr;
import com.i2.dto.grpc.mode.PartBlock;
import com.i2.dto.grpc.mode.ReadRes;
import com.i2.dto.grpc.security.RandomTools;
import com.i2.dto.grpc.util.IsFileException;
import com.i2.dto.grpc.util.ObjectNeedRestoreException;
import com.i2.dto.grpc.util.RetryUtil;
import com.i2.util.SystemConfig;
import com.i2.util.Utils;

import io.netty.buffer.ByteBufInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads inherited BaseSession state (bucket, url, credentials, openedFiles, sessionDir, open,
 * lastUseTime and others) directly. open() must succeed before any method that touches s3Client.
 */
public class S3Session extends BaseSession {

    private static final Logger logger = LoggerFactory.getLogger(S3Session.class);

    private static final int DEFAULT_POOL_SIZE = 10;

    /**
     * Holds the last page that listFiles returned for each normalized prefix, so the next call
     * with the same path continues from that page. The entry is dropped once the call after the
     * final page returns null. Two interleaved listings of one prefix share a single cursor.
     */
    private final Map<String, ObjectListing> listingCache = new ConcurrentHashMap<>();

    /**
     * Counts tasks handed to partUploadPool that have not finished, both part uploads and bulk
     * deletes. It is incremented before execute and decremented in each task's finally block, and
     * shutdown polls it until it reaches zero.
     */
    private final AtomicInteger threadTotal = new AtomicInteger(0);

    /**
     * Stays null until the first multipart upload or bulk delete calls initPool. Being volatile
     * lets the unsynchronized null check see a pool published inside the synchronized initPool.
     */
    private volatile ThreadPoolExecutor partUploadPool;

    // cache the keys that need to be restored
    // entries expire 5 minutes after last access
    private volatile Cache<String, Boolean> restoreCache;

    /**
     * Assigned only in open(); every other method except listBucket assumes it is non-null.
     */
    private AmazonS3 s3Client;

    /**
     * After open() this holds "url", an empty value for "disable", or the raw configured text;
     * list requests send it as the encoding type whenever encodingFlag is non-zero.
     */
    private String encoding = "";

    /**
     * 0 means no encoding is configured, 1 means url (keys are decoded by decodeUrlKey), 2 means
     * another value passed through unchanged, and 3 means disable.
     */
    private int encodingFlag = 0;

    @Override
    public void open() {

        // Rejects a second open so an existing client and session directory are not silently
        // replaced.
        if (open) {
            throw new IllegalStateException("Session is already open");
        }

        // local dir
        String cacheDir = SystemConfig.getInstance().getConfigByKey("grpc.session.cache.dir");
        // When no cache directory is configured, falls back to a "cache" directory under the
        // install path.
        if (StringUtils.isBlank(cacheDir)) {
            cacheDir = Utils.getInstallPath() + "cache";
        }

        // Resolving to an absolute path once means the session directory does not depend on the
        // working directory at later calls.
        cacheDir = new File(cacheDir).getAbsolutePath();

        // One directory per sessionId holds this session's local block files; shutdown deletes it
        // recursively.
        this.sessionDir = new File(cacheDir + File.separator + sessionId);
        sessionDir.mkdirs();

        // big file threshold
        String cacheSize = SystemConfig.getInstance().getConfigByKey("grpc.session.cache.threshold");
        // NumberUtils.toLong returns the default when the key is missing or not a number. The
        // shift turns MiB into bytes, for example 64 << 20 = 67,108,864.
        long cacheMb = NumberUtils.toLong(cacheSize, BIG_FILE_THRESHOLD_MB);
        this.bigFileThreshold = cacheMb << 20;

        this.lastUseTime = System.currentTimeMillis();

        encoding = SystemConfig.getInstance().getConfigByKey("encoding");
        // A blank setting sends no encoding type at all. Values are matched case-insensitively, so
        // "URL" becomes "url" with flag 1.
        if (StringUtils.isBlank(encoding)) {
            encodingFlag = 0;
        } else if ("url".equalsIgnoreCase(encoding)) {
            encodingFlag = 1;
            encoding = "url";
        } else if ("disable".equalsIgnoreCase(encoding)) {
            encodingFlag = 3;
            encoding = "";
        } else {
            encodingFlag = 2;
        }

        // build s3 client
        AWSCredentials credentials = new BasicAWSCredentials(this.accessKey, this.secretKey);
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setSocketBufferSizeHints(64 * 1024, 64 * 1024);
        clientConfig.setSocketTimeout(5 * 60 * 1000);
        clientConfig.setMaxErrorRetry(5);

        String endpoint;
        if (this.url.startsWith("http")) {
            endpoint = this.url;
        } else {
            endpoint = "http://" + this.url;
        }

        // Only "v4" and "v2" force a signer; any other value leaves the SDK's default choice.
        if (StringUtils.isNotBlank(signer)) {
            if ("v4".equalsIgnoreCase(signer)) {
                clientConfig.setSignerOverride("AWSS3V4SignerType");
            } else if ("v2".equalsIgnoreCase(signer)) {
                clientConfig.setSignerOverride("S3SignerType");
            }
        }

        if (!Boolean.parseBoolean(sslVerify)) {
            clientConfig.getApacheHttpClientConfig().setSslSocketFactory(getTrustingSSLSocketFactory());
        }

        AwsClientBuilder.EndpointConfiguration endpointConfiguration;
        // A blank region passes a null signing region to the endpoint configuration.
        if (StringUtils.isNotBlank(this.region)) {
            endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(endpoint, region);
        } else {
            endpointConfiguration = new AwsClientBuilder.EndpointConfiguration(endpoint, null);
        }

        // Path-style addressing is used only when style equals "Path" ignoring case; otherwise the
        // bucket goes into the host name.
        this.s3Client = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(credentials))
                .withClientConfiguration(clientConfig)
                .withEndpointConfiguration(endpointConfiguration)
                .withPathStyleAccessEnabled((StringUtils.isNotBlank(this.style)) &&
                        this.style.equalsIgnoreCase("Path"))
                .build();

        // Set last, so an exception while building the client leaves the session marked as not
        // open.
        open = true;
    }

    @Override
    public void uploadPart(PartBlock partBlock) throws Exception {

        lastUseTime = System.currentTimeMillis();

        BackupFileV2 file = partBlock.getFile();

        // An earlier part failed on a pool thread; rethrowing here stops the caller from sending
        // more parts for this file.
        if (file.getException() != null) {
            throw file.getException();
        }

        // A blank upload id means this is the file's first part. initPartUpload also creates the
        // pool used just below.
        if (StringUtils.isBlank(file.getUploadId())) {
            initPartUpload(file);
        }

        Runnable runnable = () -> {
            // Once any part of the file has failed, parts still queued skip the upload and only
            // remove their local block file.
            if (file.isFail()) {
                partBlock.deleteFile();
                return;
            }

            lastUseTime = System.currentTimeMillis();

            try {
                // partETags is a CopyOnWriteArrayList created by initPartUpload so concurrent part
                // tasks can append safely. ETags are added in completion order, not in part-number
                // order.
                RetryUtil.executeWithRetry(() -> {
                    UploadPartRequest uploadPartRequest = new UploadPartRequest()
                            .withBucketName(this.bucket)
                            .withKey(file.getPath())
                            .withUploadId(file.getUploadId())
                            .withPartNumber(partBlock.getBlockNum())
                            .withFile(partBlock.getBlockFile())
                            .withPartSize(partBlock.getBlockOffset())
                            .withLastPart(partBlock.isLastPart());
                    UploadPartResult uploadPartResult = s3Client.uploadPart(uploadPartRequest);
                    file.getPartETags().add(uploadPartResult.getPartETag());
                });
            } catch (Exception e) {
                // The error is not rethrown on the pool thread. Instead the file is marked failed
                // and keeps the exception, which the next uploadPart call rethrows.
                logger.error("{}: fail to upload part {}-{}", sessionId, file.getPath(), partBlock.getBlockNum());
                logger.error(e.getMessage(), e);
                file.setFail(true);
                file.setException(e);
            } finally {
                // uploadCount counts finished parts whether they succeeded or failed. threadTotal
                // is released here so shutdown stops waiting for this task.
                file.getUploadCount().incrementAndGet();
                threadTotal.decrementAndGet();
            }

            // Runs after the catch, so the block file is removed after both success and a caught
            // failure.
            partBlock.deleteFile();
        };

        // The counter is raised before the task is submitted, so shutdown can never see zero while
        // this part is still queued.
        threadTotal.incrementAndGet();
        partUploadPool.execute(runnable);
    }

    @Override
    public void putObject(BackupFileV2 file) throws Exception {

        lastUseTime = System.currentTimeMillis();

        ObjectMetadata objectMetadata = new ObjectMetadata();
        // The content length comes from the file's offset, the number of bytes written, so the
        // body size is known before any stream is read.
        objectMetadata.setContentLength(file.getOffset());
        objectMetadata.setContentType(file.getContentType());

        if (file.getAttrs() != null) {
            objectMetadata.setUserMetadata(file.getAttrs());
        }

        try {
            // 大文件直接从本地块文件读入
            // 小文件写到 buff 中，如果 buff 为 null，说明是空文件
            PutObjectRequest putObjectRequest = getPutObjectRequest(file, objectMetadata);

            // The request object is built once, and each retry attempt sends that same request.
            RetryUtil.executeWithRetry(() -> s3Client.putObject(putObjectRequest));
        } finally {
            // Runs whether or not the put succeeded, so the local block file or buffer is gone
            // afterwards and the data cannot be sent again from here.
            if (file.isBigFile()) {
                file.getCurrentBlock().deleteFile();
            } else if (file.getBuff() != null) {
                file.getBuff().release();
            }
        }
    }

    /**
     * Picks the body source: the current block file for big files, an empty stream when no buffer
     * exists, or a read-only view of the buffer. Metadata is set separately in the file case
     * because that constructor takes none.
     */
    private PutObjectRequest getPutObjectRequest(BackupFileV2 file, ObjectMetadata objectMetadata) throws IOException {
        PutObjectRequest putObjectRequest;
        if (file.isBigFile()) {
            PartBlock currentBlock = file.getCurrentBlock();
            putObjectRequest = new PutObjectRequest(this.bucket, file.getPath(), currentBlock.getBlockFile());
            putObjectRequest.setMetadata(objectMetadata);
        } else {
            if (file.getBuff() == null) {
                byte[] bytes = new byte[0];
                try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
                    putObjectRequest = new PutObjectRequest(this.bucket, file.getPath(), inputStream, objectMetadata);
                }
            } else {
                try (ByteBufInputStream inputStream = new ByteBufInputStream(file.getBuff().asReadOnly())) {
                    putObjectRequest = new PutObjectRequest(this.bucket, file.getPath(), inputStream, objectMetadata);
                }
            }
        }
        return putObjectRequest;
    }

    @Override
    public void initPartUpload(BackupFileV2 file) throws Exception {

        // Multipart parts run on the shared pool, so it must exist before the first part is
        // queued.
        if (partUploadPool == null) {
            initPool();
        }

        // Each attempt starts a new upload id, then resets the part counter and the ETag list that
        // uploadPart tasks append to. Metadata, including the content type, is sent only when
        // attrs is non-null.
        RetryUtil.executeWithRetry(() -> {
            lastUseTime = System.currentTimeMillis();

            InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, file.getPath());

            if (file.getAttrs() != null) {
                ObjectMetadata objectMetadata = new ObjectMetadata();
                objectMetadata.setUserMetadata(file.getAttrs());
                objectMetadata.setContentType(file.getContentType());
                initRequest.withObjectMetadata(objectMetadata);
            }

            InitiateMultipartUploadResult initResult = s3Client.initiateMultipartUpload(initRequest);
            file.setUploadId(initResult.getUploadId());
            file.setUploadCount(new AtomicInteger(0));
            file.setPartETags(new CopyOnWriteArrayList<>());
        });
    }

    @Override
    public void completePartUpload(BackupFileV2 fileV2) throws Exception {
        RetryUtil.executeWithRetry(() -> {
            lastUseTime = System.currentTimeMillis();
            CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
                    bucket, fileV2.getPath(), fileV2.getUploadId(), fileV2.getPartETags());
            s3Client.completeMultipartUpload(compRequest);
        });
    }

    @Override
    public void abortPartUpload(BackupFileV2 fileV2) {

        try {
            RetryUtil.executeWithRetry(() -> {
                lastUseTime = System.currentTimeMillis();
                if (StringUtils.isNotBlank(fileV2.getUploadId())) {
                    AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(
                            bucket, fileV2.getPath(), fileV2.getUploadId());
                    s3Client.abortMultipartUpload(request);
                }
            });
        } catch (Exception e) {
            logger.error("{}: fail to abort multi part upload, upload id:{}, key:{}",
                    this.sessionId, fileV2.getUploadId(), fileV2.getPath());
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public ReadRes read(String path, long offset, int length) throws Exception {

        lastUseTime = System.currentTimeMillis();

        BackupFileV2 file = openedFiles.get(path);
        if (file == null) {
            throw new IllegalStateException("File {" + path + "} not open");
        }

        if (file.getFlag().equals(BackupFileV2.FileFlag.FILE_WRITING) ||
                file.getFlag().equals(BackupFileV2.FileFlag.FILE_CLOSING)) {
            throw new IllegalStateException("File {" + path + "} is writing");
        }

        // Only keys flagged by restoreObject are checked, and each check costs one HEAD request
        // through checkRestoreFinish.
        if (restoreCache != null && Boolean.TRUE.equals(restoreCache.getIfPresent(file.getPath()))) {
            if (!checkRestoreFinish(file.getPath())) {
                throw new ObjectNeedRestoreException(path + " need restore");
            }
        }

        // The per-file lock serializes reads of one file, because they share its stream, offset
        // and random-read flag.
        file.getLock().lock();
        try {
            // Once the length is known (after the first read, in order or ranged), a read at or
            // past the end gives 0 bytes.
            if (file.getLength() != null && offset >= file.getLength().get()) {
                return new ReadRes(new byte[0], 0);
            }

            // 请求的 offset 与当前输入流位置不一致时，关闭输入流并切换为随机读
            if (file.getReadInputStream() != null) {
                if (offset != file.getOffset()) {
                    logger.info("{}: {} change to random read", this.sessionId, file.getPath());

                    file.getReadInputStream().close();
                    file.setReadInputStream(null);
                    // Nothing in this class clears the flag, so every later read of this file uses
                    // ranged GETs.
                    file.setRandomRead(true);
                }
            }

            // If seqRead fails, it closes and clears the stream first. The retry then opens a new
            // stream at the requested offset.
            return RetryUtil.executeWithRetry(() -> {
                        if (file.isRandomRead()) {
                            return randomRead(path, offset, length);
                        } else {
                            return seqRead(path, offset, length);
                        }
                    }
            );
        } finally {
            file.getLock().unlock();
        }
    }

    @Override
    public ReadRes seqRead(String path, long offset, int length) throws IOException {
        lastUseTime = System.currentTimeMillis();

        BackupFileV2 file = openedFiles.get(path);

        try {
            InputStream readInputStream = file.getReadInputStream();
            // 打开输入流
            if (readInputStream == null) {
                GetObjectRequest request = new GetObjectRequest(bucket, file.getPath());
                // Offset 0 fetches the whole object with no Range header. Any other offset asks
                // for everything from offset to the end.
                if (offset != 0) {
                    request.setRange(offset, Long.MAX_VALUE);
                }

                S3Object object = s3Client.getObject(request);

                // 记录输入流数据总量和位置
                file.setLength(new AtomicLong(object.getObjectMetadata().getContentLength() + offset));

                readInputStream = new AutoCloseObjectInputStream(object, object.getObjectContent());
                // Buffering cuts down on small reads from the network stream across many calls.
                readInputStream = new BufferedInputStream(readInputStream);
                file.setReadInputStream(readInputStream);

                file.setOffset(offset);
            }

            byte[] bytes = new byte[length];
            int readOffset = 0;
            int read;

            // get 时可能实际返回数据 < length
            while (readOffset < length) {
                read = readInputStream.read(bytes, readOffset, length - readOffset);
                if (read == -1) {
                    readInputStream.close();
                    break;
                }

                readOffset += read;
            }

            // Advancing the offset by the bytes actually read lets the next in-order request match
            // the stream position and stay sequential.
            file.setOffset(file.getOffset() + readOffset);
            return new ReadRes(bytes, readOffset);

        } catch (Exception e) {
            if (e instanceof AmazonS3Exception) {
                AmazonS3Exception s3Exception = (AmazonS3Exception) e;
                // A 403 with InvalidObjectState means the object is archived. A restore is
                // requested and the caller receives ObjectNeedRestoreException instead of the S3
                // error.
                if (s3Exception.getStatusCode() == 403 &&
                        s3Exception.getErrorCode().equals("InvalidObjectState")) {
                    logger.info("{}: {} need restore", this.sessionId, file.getPath());
                    restoreObject(file.getPath());
                    throw new ObjectNeedRestoreException(file.getPath() + " need restore");
                }
            }

            // Dropping the broken stream makes the next attempt open a new GET at the requested
            // offset.
            if (file.getReadInputStream() != null) {
                file.getReadInputStream().close();
                file.setReadInputStream(null);
            }

            logger.error("{}: read {} fail, offset: {}, length: {}. Cause by: {}: {}", this.sessionId,
                    file.getPath(), offset, length, e.getClass().getName(), e.getMessage());
            throw e;
        }
    }

    @Override
    public ReadRes randomRead(String path, long offset, int length) throws IOException {
        lastUseTime = System.currentTimeMillis();

        BackupFileV2 file = openedFiles.get(path);

        // 发送读请求
        GetObjectRequest request = new GetObjectRequest(bucket, file.getPath());
        // The range end is inclusive, so offset 0 with length 4096 asks for bytes 0 to 4095.
        request.setRange(offset, offset + length - 1);

        try (S3Object object = s3Client.getObject(request);
             BufferedInputStream bis = new BufferedInputStream(object.getObjectContent())) {
            byte[] bytes = new byte[length];
            int readOffset = 0;
            int read;

            while (readOffset < length) {
                read = bis.read(bytes, readOffset, length - readOffset);
                if (read == -1) {
                    bis.close();
                    break;
                }

                readOffset += read;
            }

            // 记录读取位置
            file.setOffset(file.getOffset() + readOffset);
            return new ReadRes(bytes, readOffset);
        }
    }

    @Override
    public DelInfo delete(String path) {
        lastUseTime = System.currentTimeMillis();

        AtomicInteger threadCount = new AtomicInteger(0);
        AtomicReference<RuntimeException> failure = new AtomicReference<>();

        int fileCount = 0;
        long size = 0;

        // 如果是文件或软链接，则不会以 '/' 结尾，需要直接删除文件或软链接
        if (!path.endsWith("/")) {
            try {
                for (String filePath : openedFiles.keySet()) {
                    if (filePath.equals(path)) {
                        try {
                            closeFile(path);
                        } catch (Exception e) {
                            logger.error("{}: close file {} field! {}", this.sessionId, path, e.getMessage());
                        }
                    }
                }

                // 判断对象是否存在.
                ObjectMetadata objectMetadata = s3Client.getObjectMetadata(bucket, path);
                // 删除对象.
                DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(bucket, path);
                s3Client.deleteObject(deleteObjectRequest);

                return new DelInfo(1, objectMetadata.getContentLength());
            } catch (AmazonS3Exception e) {
                // 如果抛出了异常，说明是目录，加上 '/' 标记.
                path = path + "/";
            }
        }

        // Open files under the prefix are closed before their objects are deleted.
        String finalPath = path;
        openedFiles.keySet().stream()
                .filter(openedPath -> openedPath.startsWith(finalPath))
                .forEach(needCloseFile -> {
                    try {
                        closeFile(needCloseFile);
                    } catch (Exception closeException) {
                        logger.error("{}: close file {} field! {}", this.sessionId, needCloseFile, closeException.getMessage());
                    }
                });

        // 要删除的所有文件路径
        // 看似是分页请求，其实是迭代器请求，一次请求递归列出1000文件
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                .withBucketName(bucket)
                .withPrefix(path);

        if (encodingFlag != 0) {
            listObjectsRequest.setEncodingType(encoding);
        }

        // Each listed page becomes one bulk-delete task on the pool. Counts and sizes are summed
        // from the listing right away, before any deletion finishes.
        ObjectListing objectListing = s3Client.listObjects(bucket, path);
        fileCount += objectListing.getObjectSummaries().size();
        size += deleteObjects(objectListing, threadCount, failure);

        while (objectListing.isTruncated()) {
            objectListing = s3Client.listNextBatchOfObjects(objectListing);
            fileCount += objectListing.getObjectSummaries().size();
            size += deleteObjects(objectListing, threadCount, failure);
        }

        // Waits only on this call's own threadCount, not on threadTotal, so unrelated uploads do
        // not hold up the delete. It polls every 10 ms.
        while (threadCount.get() != 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }

        // Each failing task overwrites the reference, so only one failure is rethrown. The counts
        // are returned only when every batch succeeded.
        if (failure.get() != null) {
            throw failure.get();
        }

        logger.info("{}: delete {} successful", this.sessionId, path);
        return new DelInfo(fileCount, size);
    }

    /**
     * Submits the page's keys as one asynchronous multi-object delete and returns their summed
     * size at once. An empty page logs a message, returns 0 and submits no task.
     */
    private long deleteObjects(ObjectListing objectListing, AtomicInteger threadCount,
                               AtomicReference<RuntimeException> failure) {

        if (partUploadPool == null) {
            initPool();
        }

        lastUseTime = System.currentTimeMillis();

        long size = 0;

        List<DeleteObjectsRequest.KeyVersion> list = new ArrayList<>();
        for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
            list.add(new DeleteObjectsRequest.KeyVersion(objectSummary.getKey()));
            size += objectSummary.getSize();
        }

        if (list.isEmpty()) {
            logger.info("{}: {} not exist, no file was deleted", this.sessionId, objectListing.getPrefix());
            return size;
        }

        Runnable doBulkDelete = () -> {
            try {
                logger.info("{}: deleting {} objects from {}", this.sessionId, list.size(), bucket);
                DeleteObjectsResult deleteObjectsResult = s3Client.deleteObjects(
                        new DeleteObjectsRequest(bucket).withKeys(list));
                logger.info("{}: Successfully deleted {} objects", this.sessionId,
                        deleteObjectsResult.getDeletedObjects().size());
            } catch (RuntimeException e) {
                failure.set(e);
            } finally {
                threadTotal.decrementAndGet();
                threadCount.decrementAndGet();
            }
        };
        // Both counters are raised before execute so that neither delete nor shutdown can see zero
        // while the task is queued.
        threadCount.incrementAndGet();
        threadTotal.incrementAndGet();
        partUploadPool.execute(doBulkDelete);

        return size;
    }

    @Override
    public void shutdown(boolean cancelUpload) throws Exception {

        lastUseTime = System.currentTimeMillis();

        // 等待任务完成
        while (threadTotal.get() != 0) {
            // Part tasks also refresh lastUseTime, so the two-hour limit (7,200,000 ms) is
            // measured from the last activity, not from the moment shutdown began.
            if (System.currentTimeMillis() - lastUseTime > 7200000L) {
                break;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }

        Iterator<String> iterator = openedFiles.keySet().iterator();
        while (iterator.hasNext()) {
            // Each branch calls next() exactly once, and remove() then drops that entry from
            // openedFiles.
            if (cancelUpload) {
                abortPartUpload(openedFiles.get(iterator.next()));
            } else {
                closeFile(iterator.next());
            }
            iterator.remove();
        }

        // The timer is reset, then any tasks still counted after the files were handled are polled
        // once per second under the same two-hour limit.
        lastUseTime = System.currentTimeMillis();
        // 等待任务完成
        while (threadTotal.get() != 0) {
            if (System.currentTimeMillis() - lastUseTime > 7200000L) {
                break;
            }
            Thread.sleep(1000);
        }

        if (this.partUploadPool != null) {
            this.partUploadPool.shutdown();
        }

        if (this.s3Client != null) {
            this.s3Client.shutdown();
        }

        FileUtils.deleteDirectory(sessionDir);
    }

    /**
     * 分页列出目录下的对象，每次调用返回下一页，列举结束时返回 null
     *
     * @param path           请求路径
     * @param recursion      是否以递归方式进行解析
     * @param noLeadingSlash 返回路径是否不带前导 '/'
     * @return 对象信息列表
     * @throws Exception 请求异常
     */
    @Override
    public List<ObjInfo> listFiles(String path, boolean recursion, boolean noLeadingSlash)
            throws Exception {

        // Each call returns the next page for this path; it returns null only on the call after
        // the last page has been returned.
        lastUseTime = System.currentTimeMillis();

        // With leading slashes, "/" means the bucket root and becomes an empty prefix. With
        // noLeadingSlash, "/" stays as a literal prefix.
        if (!noLeadingSlash && "/".equals(path)) {
            path = "";
        }

        // If an object exists at the path, the call ends with IsFileException holding that one
        // ObjInfo. A lookup that fails with AmazonS3Exception means there is no such object, and
        // the path is listed as a directory.
        if (!StringUtils.isBlank(path) && !path.endsWith("/")) {
            try {
                ObjectMetadata objectMetadata = s3Client.getObjectMetadata(bucket, path);
                ObjInfo objInfo = new ObjInfo();
                objInfo.setLength(objectMetadata.getContentLength());
                objInfo.setPath(path);
                objInfo.setDir(false);
                throw new IsFileException(path + " is not a directory", Collections.singletonList(objInfo));
            } catch (AmazonS3Exception e) {
                // 如果抛出了异常，说明不是文件，按目录处理，拼接 '/'.
                path = path + "/";
            }
        }

        // With 2500 keys and 1000 per page, successive calls return 1000, 1000 and 500 entries,
        // and then null once the cached page shows it was not truncated.
        ObjectListing objectListing = listingCache.get(path);
        String finalPath = path;

        return RetryUtil.executeWithRetry(() -> {
            ListObjectsRequest request;
            if (objectListing == null) {
                request = initListObjectsRequest(recursion, finalPath);
            } else {
                if (!objectListing.isTruncated()) {
                    listingCache.remove(finalPath);
                    return null;
                }
                request = nextListObjectRequest(objectListing);
            }

            ObjectListing pageListing = s3Client.listObjects(request);
            List<ObjInfo> objInfos = getObjInfos(recursion, pageListing, noLeadingSlash);
            // The page is cached only after listObjects succeeds, so a failed attempt repeats the
            // same page instead of skipping one.
            listingCache.put(finalPath, pageListing);
            return objInfos;
        });
    }

    /**
     * Builds the first-page request with at most 1000 keys. Without recursion, the '/' delimiter
     * folds deeper keys into common prefixes, so only one level is returned.
     */
    private ListObjectsRequest initListObjectsRequest(boolean recursion, String path) {
        ListObjectsRequest request = new ListObjectsRequest()
                .withBucketName(bucket)
                .withPrefix(path)
                .withMaxKeys(1000);

        if (!recursion) {
            // 分组
            request.withDelimiter("/");
        }

        if (encodingFlag != 0) {
            request.setEncodingType(encoding);
        }
        return request;
    }

    /**
     * Copies every parameter of the previous page and starts after its next marker, so the
     * following page keeps the same prefix, grouping and encoding.
     */
    private ListObjectsRequest nextListObjectRequest(ObjectListing objectListing) {
        return new ListObjectsRequest()
                .withBucketName(objectListing.getBucketName())
                .withPrefix(objectListing.getPrefix())
                .withMarker(objectListing.getNextMarker())
                .withDelimiter(objectListing.getDelimiter())
                .withMaxKeys(objectListing.getMaxKeys())
                .withEncodingType(objectListing.getEncodingType());
    }

    /**
     * Converts a page into ObjInfo entries. Files get a leading '/' unless noLeadingSlash is set.
     * Without recursion, decoded common prefixes are added afterwards as directories of length 0.
     */
    private List<ObjInfo> getObjInfos(boolean recursion, ObjectListing objectListing, boolean noLeadingSlash) {

        lastUseTime = System.currentTimeMillis();

        // The set removes duplicate prefixes that decoding could produce.
        HashSet<String> pathSet = new HashSet<>();
        List<ObjInfo> objInfos = new ArrayList<>();

        if (!recursion) {
            List<String> dirs = objectListing.getCommonPrefixes().stream()
                    .map(this::decodeUrlKey)
                    .collect(Collectors.toList());

            pathSet.addAll(dirs);

            List<S3ObjectSummary> files = objectListing.getObjectSummaries();
            files.forEach(file -> {
                if (noLeadingSlash) {
                    objInfos.add(new ObjInfo(file.getSize(), decodeUrlKey(file.getKey()), false));
                } else {
                    objInfos.add(new ObjInfo(file.getSize(), "/" + decodeUrlKey(file.getKey()), false));
                }
            });
        } else {
            List<S3ObjectSummary> files = objectListing.getObjectSummaries();
            files.forEach(file -> {
                if (noLeadingSlash) {
                    objInfos.add(new ObjInfo(file.getSize(), decodeUrlKey(file.getKey()), false));
                } else {
                    objInfos.add(new ObjInfo(file.getSize(), "/" + decodeUrlKey(file.getKey()), false));
                }
            });
        }

        for (String dir : pathSet) {
            // When leading slashes are in use, a prefix of "/" or "//" would list the same place
            // again if a caller descended into it, so the whole page is rejected.
            if (!noLeadingSlash && ("/".equals(dir) || "//".equals(dir))) {
                throw new RuntimeException("The common prefix includes [" + dir + "], which may cause a cyclic directory scan");
            }
            objInfos.add(new ObjInfo(0, dir, true));
        }

        return objInfos;
    }

    @Override
    public List<String> listBucket() {

        lastUseTime = System.currentTimeMillis();

        AWSCredentials credentials = new BasicAWSCredentials(this.accessKey, this.secretKey);
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setSocketBufferSizeHints(64 * 1024, 64 * 1024);
        // A socket timeout of 0 means no timeout for this client.
        clientConfig.setSocketTimeout(0);

        AmazonS3 listClient = new AmazonS3Client(credentials, clientConfig);
        listClient.setEndpoint(this.url);

        try {
            // The owner request checks that the credentials work. On failure the client is shut
            // down, the session is marked not open and the error is rethrown.
            listClient.getS3AccountOwner();
        } catch (Exception e) {
            listClient.shutdown();
            open = false;
            throw e;
        }

        open = true;

        List<Bucket> list = listClient.listBuckets();

        List<String> buckets = new ArrayList<>(list.size());
        list.forEach(bucket -> buckets.add(bucket.getName()));

        // 关闭 listClient
        listClient.shutdown();

        return buckets;
    }

    @Override
    public void copyFile(String srcPath, String destPath, Map<String, String> attrs, String contentType) throws Exception {

        lastUseTime = System.currentTimeMillis();

        // 要复制的所有文件路径
        // 看似是分页请求，其实是迭代器请求，一次请求递归列出1000文件
        ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                .withBucketName(bucket)
                .withPrefix(srcPath);

        if (encodingFlag != 0) {
            listObjectsRequest.setEncodingType(encoding);
        }

        // All keys are collected before any copy starts, so objects created by this copy cannot
        // show up in the listing.
        ObjectListing objectListing = s3Client.listObjects(listObjectsRequest);

        List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
        List<String> allObjectKey = new ArrayList<>(objectSummaries.size());
        objectSummaries.forEach(objectSummary -> allObjectKey.add(decodeUrlKey(objectSummary.getKey())));

        while (objectListing.isTruncated()) {
            objectListing = s3Client.listNextBatchOfObjects(objectListing);
            objectSummaries = objectListing.getObjectSummaries();
            objectSummaries.forEach(objectSummary -> allObjectKey.add(decodeUrlKey(objectSummary.getKey())));
        }

        allObjectKey.forEach(srcKey -> {

            // 源路径以 '/' 开头而对象 key 不带时，补上 '/'，使替换能匹配
            if (srcPath.startsWith("/") && !srcKey.startsWith("/")) {
                srcKey = "/" + srcKey;
            }

            // 只复制 srcPath 本身及其下的对象，跳过名字仅以 srcPath 开头的兄弟对象
            if (!srcKey.equals(srcPath) && !srcPath.endsWith("/") && !srcKey.startsWith(srcPath + "/")) {
                return;
            }

            // Only the first occurrence is replaced. For example, srcPath "/a/b", key "a/b/c.txt"
            // and destPath "/x" give "/a/b/c.txt" and then "/x/c.txt", while a sibling key "a/bc"
            // was skipped above.
            String destKey = StringUtils.replaceOnce(srcKey, srcPath, destPath);

            ObjectMetadata objectMetadata = s3Client.getObjectMetadata(bucket, srcKey);
            // The instance length is the full object size, which decides between a single copy and
            // a part copy. The caller's attrs override source metadata entries with the same name.
            long length = objectMetadata.getInstanceLength();
            Map<String, String> userMetadata = objectMetadata.getUserMetadata();
            if (attrs != null) {
                userMetadata.putAll(attrs);
            }

            ObjectMetadata newMetaData = new ObjectMetadata();
            newMetaData.setUserMetadata(userMetadata);

            // 如果调用方设置了非空文件类型，且调用方设置的内容类型不是默认的，也不等于原有类型，就用调用方设置的
            if (StringUtils.isNotBlank(contentType) &&
                    !StringUtils.equalsIgnoreCase(contentType, objectMetadata.getContentType()) &&
                    (!StringUtils.equalsIgnoreCase(contentType, "application/octet-stream"))) {
                newMetaData.setContentType(contentType);
            } else {
                newMetaData.setContentType(objectMetadata.getContentType());
            }

            // Casting to long before the shift avoids int overflow. For example, 4096 << 20 as an
            // int wraps to 0, while as a long it gives 4,294,967,296.
            long bytePartSize = (long) this.partSize << 20;

            // Only objects strictly larger than one part are copied in parts. For example, 250 MiB
            // with a 100 MiB part size copies 0 to 100 MiB-1, 100 MiB to 200 MiB-1 and 200 MiB to
            // 250 MiB-1 as parts 1 to 3.
            if (length > bytePartSize) {
                InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, destKey);
                initRequest.setObjectMetadata(newMetaData);
                InitiateMultipartUploadResult initResult = s3Client.initiateMultipartUpload(initRequest);

                // Copy the object using parts of partSize MB.
                String uploadId = initResult.getUploadId();
                List<PartETag> eTags = new ArrayList<>();
                long offset = 0;
                int partNum = 1;
                while (offset < length) {
                    long lastByte = Math.min(offset + bytePartSize - 1, length - 1);
                    // Copy the part and add the ETag to the target list.
                    CopyPartRequest copyPartRequest = new CopyPartRequest()
                            .withSourceBucketName(bucket)
                            .withSourceKey(srcKey)
                            .withDestinationBucketName(bucket)
                            .withDestinationKey(destKey)
                            .withUploadId(uploadId)
                            .withFirstByte(offset)
                            .withLastByte(lastByte)
                            .withPartNumber(partNum);
                    eTags.add(s3Client.copyPart(copyPartRequest).getPartETag());

                    offset += bytePartSize;
                    partNum++;
                }

                // Complete the upload request to concatenate all uploaded parts and make the copied object available.
                CompleteMultipartUploadRequest completeMultipartUploadRequest =
                        new CompleteMultipartUploadRequest(bucket, destKey, uploadId, eTags);
                s3Client.completeMultipartUpload(completeMultipartUploadRequest);
            } else {
                // A single server-side copy whose new metadata replaces the source metadata, using
                // the merged values built above.
                CopyObjectRequest copyObjectRequest = new CopyObjectRequest(bucket, srcKey, bucket, destKey);
                s3Client.copyObject(copyObjectRequest.withNewObjectMetadata(newMetaData));
            }
        });
    }

    @Override
    public void copyFile(String srcPath, String destPath) throws Exception {
        lastUseTime = System.currentTimeMillis();
        copyFile(srcPath, destPath, null, null);
    }

    @Override
    public void renameFile(String oldName, String newName) throws Exception {
        lastUseTime = System.currentTimeMillis();

        copyFile(oldName, newName);
        delete(oldName);
    }

    @Override
    public void setAttr(String path, Map<String, String> attrs, String contentType) {

        lastUseTime = System.currentTimeMillis();

        if (StringUtils.isBlank(contentType)) {
            contentType = "application/octet-stream";
        }

        BackupFileV2 backupFile = openedFiles.get(path);
        backupFile.setAttrs(attrs);
        backupFile.setContentType(contentType);
    }

    @Override
    public ObjectAttr getAttr(String path) throws Exception {
        return RetryUtil.executeWithRetry(() -> {

            lastUseTime = System.currentTimeMillis();

            try {
                ObjectMetadata objectMetadata = s3Client.getObjectMetadata(bucket, path);
                ObjectAttr attr = new ObjectAttr();
                attr.setSize(objectMetadata.getContentLength());
                // HEAD returns no separate creation time, so both times come from Last-Modified.
                attr.setCreateTime(objectMetadata.getLastModified().getTime());
                attr.setModifyTime(objectMetadata.getLastModified().getTime());
                attr.setUserMetadata(objectMetadata.getUserMetadata());
                // For multipart uploads the ETag is not an MD5 of the content, so it cannot be
                // compared against a local digest.
                attr.setChecksum(objectMetadata.getETag());
                attr.setContentType(objectMetadata.getContentType());
                return attr;
            } catch (AmazonS3Exception e) {
                if (e.getStatusCode() == 404) {
                    return null;
                }

                throw e;
            }
        });
    }

    /**
     * 判断目录是否存在，向 s3 后台请求一次
     *
     * @param path 目录路径
     * @return true 存在
     */
    @Override
    public boolean dirExists(String path) {

        // A trailing '/' is added so that "a" matches only keys under "a/" and not a sibling such
        // as "ab".
        if (!path.endsWith("/")) {
            path += "/";
        }

        lastUseTime = System.currentTimeMillis();

        ListObjectsRequest listObjectsRequest = new ListObjectsRequest();

        listObjectsRequest.setBucketName(bucket);
        listObjectsRequest.setPrefix(path);
        listObjectsRequest.setDelimiter("/");
        // 最多取 10 个对象
        listObjectsRequest.setMaxKeys(10);

        if (encodingFlag != 0) {
            listObjectsRequest.setEncodingType(encoding);
        }

        ObjectListing objectListing = s3Client.listObjects(listObjectsRequest);

        // The result is true if any object (including an "a/" marker) or any sub-prefix exists.
        // Ten keys are enough because only emptiness matters.
        return (objectListing.getCommonPrefixes() != null && !objectListing.getCommonPrefixes().isEmpty()) ||
                (objectListing.getObjectSummaries() != null && !objectListing.getObjectSummaries().isEmpty());
    }

    /**
     * Double-checked under the lock so that concurrent first uploads or deletes create only one
     * pool. A non-numeric grpc.pool_size makes parseInt throw.
     */
    private synchronized void initPool() {
        if (this.partUploadPool == null) {
            String poolSizeStr = SystemConfig.getInstance().getConfigByKey("grpc.pool_size");
            int poolSize = StringUtils.isNotBlank(poolSizeStr) ? Integer.parseInt(poolSizeStr) : DEFAULT_POOL_SIZE;

            this.partUploadPool = Utils.createThreadPool("pool-" + sessionId, poolSize);
            if (logger.isDebugEnabled()) {
                logger.debug("{}: grpc thread pool initialization succeeded, size: {}", sessionId, poolSize);
            }
        }
    }

    /**
     * Asks for a seven-day restore and flags the key, so that later reads check restore progress
     * first. A 409 RestoreAlreadyInProgress counts as success and leaves the flag in place; any
     * other S3 error is logged and rethrown.
     */
    private void restoreObject(String key) {

        try {
            if (restoreCache == null) {
                initRestoreCache();
            }

            // Create and submit a request to restore an object for seven days.
            RestoreObjectRequest restoreObjectRequest = new RestoreObjectRequest(bucket, key);
            restoreObjectRequest.setExpirationInDays(7);
            restoreCache.put(key, true);
            s3Client.restoreObjectV2(restoreObjectRequest);
        } catch (AmazonS3Exception e) {
            if (e.getStatusCode() == 409 && e.getErrorCode().equals("RestoreAlreadyInProgress")) {
                return;
            }

            logger.error("{}: fail to restore object:{}", this.sessionId, key);
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Uses one HEAD request. Any storage class outside the listed readable ones counts as still
     * restoring. On success the flag is cleared, so later reads skip this check.
     */
    private boolean checkRestoreFinish(String key) {
        ObjectMetadata objectMetadata = s3Client.getObjectMetadata(bucket, key);
        String storageClass = objectMetadata.getStorageClass();

        // 标准存储的对象不返回存储类型头，storageClass 为 null
        if (storageClass == null || storageClass.equalsIgnoreCase(StorageClass.Standard.toString()) ||
                storageClass.equalsIgnoreCase(StorageClass.StandardInfrequentAccess.toString()) ||
                storageClass.equalsIgnoreCase("WARM") ||
                storageClass.equalsIgnoreCase("IA") ||
                storageClass.equalsIgnoreCase("Intelligent_Tiering") ||
                storageClass.equalsIgnoreCase("Maz_Standard") ||
                storageClass.equalsIgnoreCase("Maz_Intelligent_Tiering") ||
                storageClass.equalsIgnoreCase("Maz_Standard_IA")) {

            logger.info("{}: restore object:{} finish, storage class:{}", this.sessionId, key, storageClass);
            restoreCache.invalidate(key);
            return true;
        }

        logger.info("{}: object:{} restoring, storage class:{}", this.sessionId, key, storageClass);
        return false;
    }

    /**
     * Bounded at 10,000 keys. Once an entry expires, a read no longer checks it and goes back to
     * the 403 path in seqRead, which requests the restore again.
     */
    private synchronized void initRestoreCache() {
        if (restoreCache == null) {
            restoreCache = CacheBuilder.newBuilder().expireAfterAccess(5, TimeUnit.MINUTES)
                    .maximumSize(10000)
                    .build();
        }
    }

    private SSLConnectionSocketFactory getTrustingSSLSocketFactory() {
        try {
            SSLContext ignoreVerifySSL = SSLContexts.custom().setProtocol("TLS").build();

            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            ignoreVerifySSL.init(null, new TrustManager[]{trustManager}, RandomTools.getSecureRandom());
            HostnameVerifier verifier = (h, s) -> true;

            return new SSLConnectionSocketFactory(ignoreVerifySSL, verifier);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Only url mode decodes keys, using UTF-8, so "a%2Fb" becomes "a/b" and '+' becomes a space;
     * every other mode returns the key unchanged.
     */
    private String decodeUrlKey(String key) {
        if (encodingFlag == 1) {
            try {
                key = URLDecoder.decode(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return key;
    }
}
