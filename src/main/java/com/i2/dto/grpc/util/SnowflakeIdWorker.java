/*
 * nextId is synchronized, so one instance gives distinct ids across threads. Separate instances
 * need distinct workerId and datacenterId pairs to avoid clashes.
 */
package com.i2.dto.grpc.util;

/**
 * Unique, increasing 64-bit ids: milliseconds since 2020-01-01 (41 bits), datacenter id (5 bits),
 * worker id (5 bits) and a per-millisecond sequence (12 bits).
 */
public class SnowflakeIdWorker {

    private static final long EPOCH = 1577836800000L;

    private static final long WORKER_ID_BITS = 5L;

    private static final long DATACENTER_ID_BITS = 5L;

    private static final long SEQUENCE_BITS = 12L;

    /**
     * ~(-1 << 5) = 31. It bounds the datacenter id too, since both fields are 5 bits wide.
     */
    private static final long MAX_ID = ~(-1L << WORKER_ID_BITS);

    /**
     * ~(-1 << 12) = 4095, the largest sequence value within one millisecond.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private final long workerId;

    private final long datacenterId;

    private long sequence = 0L;

    private long lastTimestamp = -1L;

    public SnowflakeIdWorker(long workerId, long datacenterId) {
        // Both ids must fit in 5 bits, 0 to 31. A larger value would spill into the neighbouring
        // field of the id.
        if (workerId < 0 || workerId > MAX_ID || datacenterId < 0 || datacenterId > MAX_ID) {
            throw new IllegalArgumentException("workerId and datacenterId must be between 0 and " + MAX_ID);
        }
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        // A clock that went back keeps the last timestamp, so ids still increase.
        if (timestamp < lastTimestamp) {
            timestamp = lastTimestamp;
        }
        if (timestamp == lastTimestamp) {
            // The mask wraps the sequence: 4095 + 1 becomes 0, which triggers the wait below.
            sequence = (sequence + 1) & SEQUENCE_MASK;
            if (sequence == 0) {
                // Sequence used up: wait for the next millisecond.
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            // A new millisecond restarts the sequence at 0.
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        // The time field is shifted by 22 bits, the datacenter by 17 and the worker by 12; the
        // sequence fills the low 12 bits.
        return ((timestamp - EPOCH) << (SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS))
                | (datacenterId << (SEQUENCE_BITS + WORKER_ID_BITS))
                | (workerId << SEQUENCE_BITS)
                | sequence;
    }
}
