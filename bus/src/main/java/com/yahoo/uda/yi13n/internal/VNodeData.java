/*
 * Immutable snapshot of one file change: the file name and the raw int flag bits.
 */
package com.yahoo.uda.yi13n.internal;

/** A change of a file in the SDK's folder (FileObserver flags). */
public class VNodeData extends DataCapsuleBase {
    public final String mFileName;
    public final int mFlags;

    public VNodeData(String fileName, int flags) {
        mFileName = fileName;
        mFlags = flags;
    }
}
