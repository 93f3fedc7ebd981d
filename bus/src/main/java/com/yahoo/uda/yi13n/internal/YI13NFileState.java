/*
 * Mutable record of one batch file as it moves through the upload states: the name and description
 * are fixed, while the state and the two retry counts change in place. The counters only rise
 * through the increase methods and nothing here resets them or moves the state by itself, so
 * callers drive every transition through setState.
 */
package com.yahoo.uda.yi13n.internal;

/** A batch file's upload state in the transfer manager, with its upload and removal retries. */
public class YI13NFileState {
    public enum State {
        Waiting, InProgress, Done, Error, Remove
    }

    private final String mFileName;
    private final String mDescription;
    private State mState;
    private int mUploadRetryCounter;
    private int mRemoveRetryCounter;

    public YI13NFileState(String fileName, String description, State state, int uploadRetryCounter, int removeRetryCounter) {
        mFileName = fileName;
        mDescription = description;
        mState = state;
        mUploadRetryCounter = uploadRetryCounter;
        mRemoveRetryCounter = removeRetryCounter;
    }

    public String getFileName() {
        return mFileName;
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    public int getUploadRetryCounter() {
        return mUploadRetryCounter;
    }

    public void increaseUploadCounter() {
        mUploadRetryCounter++;
    }

    public int getRemoveRetryCounter() {
        return mRemoveRetryCounter;
    }

    public void increaseRemoveCounter() {
        mRemoveRetryCounter++;
    }
}
