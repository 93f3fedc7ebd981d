/*
 * Immutable notice naming one batch file to send, with the count of earlier attempts carried
 * alongside it.
 */
package com.yahoo.uda.yi13n.internal;

/** A batch file the uploader is to send, and how often it was tried. */
public class FileToBeUploadedData extends DataCapsuleBase {
    public final String mFileName;
    public final int mRetryCounter;

    public FileToBeUploadedData(String fileName, int retryCounter) {
        mFileName = fileName;
        mRetryCounter = retryCounter;
    }
}
