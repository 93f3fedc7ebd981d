/*
 * Immutable DataCapsuleBase snapshot reporting one batch-file send: which file, the status code
 * and a message text.
 */
package com.yahoo.uda.yi13n.internal;

/** How sending a batch file went: the HTTP status (-1 for a file that could not be read). */
public class FileUploadStatusData extends DataCapsuleBase {
    public final String mFileName;
    public final int mStatusCode;
    public final String mMessage;

    public FileUploadStatusData(String fileName, int statusCode, String message) {
        mFileName = fileName;
        mStatusCode = statusCode;
        mMessage = message;
    }
}
