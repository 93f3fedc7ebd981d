/*
 * Keeps the bucket list as given; only the bucket changes, through the package-private setBucket
 * that ExperimentState calls when forcing buckets.
 */
package com.yahoo.android.yconfig.internal;

import java.util.List;

/** One experiment: its id, its buckets and the bucket this user is in (null for none). */
public class ReportProcessor {
    private final String id;
    private final List<String> buckets;
    private String bucket;

    public ReportProcessor(String id, List<String> buckets, String bucket) {
        this.id = id;
        this.buckets = buckets;
        this.bucket = bucket;
    }

    public String getId() {
        return id;
    }

    public List<String> getBuckets() {
        return buckets;
    }

    public String getBucket() {
        return bucket;
    }

    void setBucket(String bucket) {
        this.bucket = bucket;
    }

    @Override
    public String toString() {
        // For example, "exp1=B", or "exp1=null" when the user has no bucket.
        return id + "=" + bucket;
    }
}
