package com.yahoo.uda.yi13n.impl;

import tracking.LogParams;

import bcookie.CookieConfig;

import android.content.Context;

import com.yahoo.actorkit.EmbraceBridge;
import com.yahoo.uda.yi13n.internal.Callback;
import com.yahoo.uda.yi13n.internal.DataCapsuleBase;
import com.yahoo.uda.yi13n.internal.FileToBeUploadedData;
import com.yahoo.uda.yi13n.internal.FileUploadStatusData;
import com.yahoo.uda.yi13n.internal.Observer;
import com.yahoo.uda.yi13n.internal.ReachabilityData;
import com.yahoo.uda.yi13n.internal.Utils;
import com.yahoo.uda.yi13n.internal.VNodeData;
import com.yahoo.uda.yi13n.internal.YI13NFileState;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Set;

/**
 * Observers are notified of the files that need to be uploaded
 */

public class TransferManager extends ProviderBase implements Observer.OnDataChangeObserver {
    /**
     * Tracks every logging file by name and state, starts at most mMaxUploadCount uploads at a
     * time, and deletes the oldest waiting files when the file count passes mMaxFileCount.
     */
    public static final String TAG = "TransferManager";

    /**
     * Read from "YI13NConfigOptionMaxFileCount"; a missing, unparsable, zero or negative value
     * becomes DEFAULT_MAX_FILE_COUNT.
     */
    protected int mMaxFileCount;
    protected int mNumOfLegacyFiles;
    protected static final int DEFAULT_MAX_FILE_COUNT = 1500;
    /**
     * A failure is checked before the counter is raised: failures at counts 0 to 5 go back to
     * Waiting, and a failure at count 6 sets Error, so seven attempts are made in all.
     */
    private static final int MAX_UPLOAD_RETRY_COUNT = 6;

    protected VNodeDataProvider mVNodeDataProvider;
    protected ReachabilityDataProvider mReachabilityDataProvider;
    protected ReachabilityData mReachabilityData;

    private boolean mInitialized = false;

    // used to record the all, including the newly created and not processed & legacy files
    protected HashMap<String, YI13NFileState> mFileUploadStatusDictionary;
    protected Comparator mComparator;

    // used to restrict the max upload links number
    protected int mMaxUploadCount = 10;
    /**
     * Number of uploads in flight; raised when an upload is fired and lowered on every uploader
     * result, whether it succeeded or failed.
     */
    protected int mCurrentUploadCount = 0;

    public TransferManager(String name, EmbraceBridge embraceBridge,
                           Properties config, Context context,
                           VNodeDataProvider vNodeDataProvider,
                           ReachabilityDataProvider reachabilityDataProvider) {
        super(name,embraceBridge,config,context);
        mVNodeDataProvider = vNodeDataProvider;
        mReachabilityDataProvider = reachabilityDataProvider;

        // validate the max file count number
        // fallback to the default value if the property was not set or invalid
        try {
            if(mProperties.containsKey("YI13NConfigOptionMaxFileCount")) {
                mMaxFileCount = Integer.parseInt(mProperties.get("YI13NConfigOptionMaxFileCount").toString());
            }
        }
        catch (Exception e) {
            Logger.e(TAG,"Max file count value not passed in correctly");
        }

        if(mMaxFileCount <=0) {
            mMaxFileCount = DEFAULT_MAX_FILE_COUNT;
        }

    }

    /**
     * Read file names from disk to mFileUploadStatusDictionary
     * We assume all the files are logging files. Do not touch any other files in disk
     */
    private void init(){
        // Guarded so repeated forceRefresh calls do not reload the dictionary from disk.
        if(mInitialized) return;
        mFileUploadStatusDictionary = new HashMap<String, YI13NFileState>();

        // compare the timestamp to sort the file name
        mComparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Names must start with decimal millis followed by ".YI13N", or parsing throws and
                // aborts the processFiles pass. The comparator never returns 0, so files with the
                // same timestamp come out in no set order.
                long timestampLhs = Long.parseLong(lhs.substring(0, lhs.indexOf(".YI13N")));
                long timestampRhs = Long.parseLong(rhs.substring(0, rhs.indexOf(".YI13N")));
                return (timestampLhs - timestampRhs > 0) ? 1 : -1;
            }
        };

        // synchronized files that was saved on the harddrive
        syncFromDiskToDictionary();

        // Files found on disk at startup; this count is reported through the forceRefresh
        // callback.
        mNumOfLegacyFiles = mFileUploadStatusDictionary.size();
        mInitialized = true;
    }

    static void initializeFrom(TransferManager transferManager) {
        transferManager.init();
    }

    /**
     * Delete a file
     * If you need to delete any file from the upload status dictionary, this is the only place
     * @param yi13nFileState2Delete The file you want to delete
     */
    private void removeFile(YI13NFileState yi13nFileState2Delete) {
        // An entry leaves the dictionary only when the disk delete succeeds. Each failed delete
        // raises the counter and keeps the state, so later passes retry it; after 3 failures the
        // file is marked Error and is never touched again.
        if (yi13nFileState2Delete.getRemoveRetryCounter() < 3) {
            if (mVNodeDataProvider.removeFile(yi13nFileState2Delete.getFileName())) {
                mFileUploadStatusDictionary.remove(yi13nFileState2Delete.getFileName());
            } else {
                yi13nFileState2Delete.increaseRemoveCounter();
            }
        } else {
            yi13nFileState2Delete.setState(YI13NFileState.State.Error);
        }
    }

    private void syncFromDiskToDictionary() {
        Logger.d(TAG, "Syncing from disk to in-memory dictionary");
        List<String> fileNameList = mVNodeDataProvider.lsLoggingFiles();
        for(String fileName : fileNameList) {
            // Files found on disk start as Waiting with both retry counters at 0.
            mFileUploadStatusDictionary.put(fileName, new YI13NFileState(fileName, "TEST!!!!!", YI13NFileState.State.Waiting, 0, 0));
            Logger.d(TAG, "File added to the dictionary " + fileName);
        }
    }

    /**
     * Notify the file need to be uploaded to observers
     * @param fileName The file will be uploaded
     */
    protected void fireUpload(String fileName) {
        Logger.d(TAG, "File will be uploaded" + fileName);
        // The name must already be in the dictionary. This runs inside processFiles on the actor
        // thread, so iterating mObservers directly keeps to the actor rule.
        YI13NFileState yi13NFileState2Upload = mFileUploadStatusDictionary.get(fileName);
        FileToBeUploadedData fileToBeUploadedData = new FileToBeUploadedData(fileName, yi13NFileState2Upload.getUploadRetryCounter());
        for (Observer.OnDataChangeObserver o : mObservers) {
            o.onReceived(this, fileToBeUploadedData);
        }
    }

    /**
     * Provide an interface to allow forced process of every files
     * @param tmForceRefreshCallback The call back will be passed in from I13N
     */
    protected void forceRefresh(final Callback.TMForceRefreshCallback tmForceRefreshCallback) {

        runAsync(new Runnable() {
            public void run() {
                // initialize it first
                init();

                // The callback reports the legacy count before processing starts and does not wait
                // for any upload.
                if (tmForceRefreshCallback != null)
                    tmForceRefreshCallback.onCompleted(0, mNumOfLegacyFiles);

                processFiles();
            }
        });
    }

    /**
     *  Receive notification from (1) uploader - uploading status or (2) vnodedataprovider - greenlight
     * @param providerBase The info notifier entity
     * @param dataCapSuleBase The message
     */
    @Override
    public void onReceived(ProviderBase providerBase, DataCapsuleBase dataCapSuleBase) {
        final ProviderBase provider = providerBase;
        final DataCapsuleBase data = dataCapSuleBase;

        runAsync(new Runnable() {
            public void run() {
                try {
                    // received callback from uploader
                    if (provider instanceof Uploader) {
                        Logger.d(TAG, "Received notification from uploader");
                        FileUploadStatusData fileUploadStatusData = (FileUploadStatusData) data;
                        YI13NFileState yi13NFileState = mFileUploadStatusDictionary.get(fileUploadStatusData.mFileName);

                        // if uploading was successful
                        if(fileUploadStatusData.mStatusCode == 200) {
                            yi13NFileState.setState(YI13NFileState.State.Done);
                            mCurrentUploadCount--;
                            processFiles();
                        }
                        else { // error handling route
                            if (yi13NFileState.getUploadRetryCounter() < MAX_UPLOAD_RETRY_COUNT) {
                                // set back normal
                                yi13NFileState.setState(YI13NFileState.State.Waiting);
                                yi13NFileState.increaseUploadCounter();
                            } else {
                                // if already retried MAX_UPLOAD_RETRY_COUNT times, drop it
                                yi13NFileState.setState(YI13NFileState.State.Error);
                                // print error message only when error happens
                                LogParams params = new LogParams();
                                params.addPair("fileName", ( Utils.isEmpty(yi13NFileState.getFileName()) ? "" : yi13NFileState.getFileName()));
                                YI13NImpl.getInstance().logInternal("6 times of uploading all failed", params);
                            }
                            // if it was non retryable category and the file is old, goto remove state
                            if (fileUploadStatusData.mStatusCode == -1) {
                                // get the timestamp of the file
                                // file system is broken and this file name could not be parsed
                                long fileTimeStamp;
                                long currentTimeStamp = System.currentTimeMillis();
                                try {
                                    fileTimeStamp = Long.parseLong(yi13NFileState.getFileName().substring(0, yi13NFileState.getFileName().indexOf(".YI13N")));
                                } catch (Exception e) {
                                    // An unparsable name is treated as created now, so this age
                                    // check never removes it.
                                    fileTimeStamp = currentTimeStamp;
                                }

                                // GC the file once it has aged past twice the interval
                                if( currentTimeStamp - fileTimeStamp > 2 * CookieConfig.EXPIRY_INTERVAL ) {
                                    yi13NFileState.setState(YI13NFileState.State.Remove);

                                    // log the old and broken files in error handler
                                    LogParams params = new LogParams();
                                    params.addPair("fileName", ( Utils.isEmpty(yi13NFileState.getFileName()) ? "" : yi13NFileState.getFileName()));
                                    YI13NImpl.getInstance().logInternal("old and bad", params);
                                }
                            }
                            // Frees the slot for every failure, retried or not.
                            mCurrentUploadCount--;
                        }
                    }
                    // received from vnodeDataProvider : there's a new yi13n file that has been created
                    else if (provider instanceof VNodeDataProvider) {
                        Logger.d(TAG, "Received notification from vnode data provider");
                        VNodeData vNodeData = (VNodeData) data;
                        String fileName = vNodeData.mFileName;
                        // Only ".YI13N" names are tracked, but any notification still triggers a
                        // processing pass.
                        if (fileName.endsWith(".YI13N")) {
                            mFileUploadStatusDictionary.put(fileName, new YI13NFileState(fileName, "TEST!!!!!", YI13NFileState.State.Waiting, 0, 0));
                            Logger.d(TAG, "File has been added to the dictionary with waiting state : " + vNodeData.mFileName);
                        }
                        processFiles();
                    }
                    else {
                        Logger.e(TAG, "Unknown notification received");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Exception happened when handling callback", e);
                }
            }
        });
    }

    /**
     * Process the files
     *
     * Update the file dictionary information
     * 1. All file items will be traveled once
     * 2. Waiting : turn to InProgress, and notify for uploading
     * 3. Done : turn to Remove, and notify to remove from the disk
     * 4. Error : do nothing, just keep the same status
     *
     * Processing basis is determined by
     * - current file number
     * - max file number limitation (max_f)
     *
     * 1. disk space full
     *      max_f exceeded
     *           .the excess plus max_f / 4 files will be uploaded or removed
     *           .oldest waiting files are handled first
     * 2. just fine
     *      max_f not exceeded
     *           maintenance as normal -  only generate more links up to mMaxUploadCount at a time
     *
     */
    protected void processFiles() {

        try {
            // Check the disk status
            Logger.d(TAG, "Process files has been called");

            // if there's no file in the dictionary, skip, no need to process anymore
            if(mFileUploadStatusDictionary.isEmpty()) {
                return;
            }

            // processing basis - need to remove disk length
            int needToRemoveDiskCount = 0;
            boolean hasAcquiredReachabilityData = false;

            /// obtain a sorted filename list from the dictionary
            Set<String> keySet = mFileUploadStatusDictionary.keySet();
            PriorityQueue<String> priorityQueue = new PriorityQueue<String>(mFileUploadStatusDictionary.size(),mComparator);
            for(String item : keySet) {
                priorityQueue.offer(item);
            }

            // check if disk full
            if((mFileUploadStatusDictionary.size() - mMaxFileCount) > 0){
                needToRemoveDiskCount = mFileUploadStatusDictionary.size() - mMaxFileCount;
                needToRemoveDiskCount += mMaxFileCount / 4;
            }

            // log when disk is full
            if(needToRemoveDiskCount > 0){
                Logger.d(TAG, "GOING TO DELETE FILES. POTENTIAL NUM :"+ needToRemoveDiskCount);
            }

            ///Traverse every file and process based on each file status
            while(!priorityQueue.isEmpty()) {
                String fileName = priorityQueue.poll();
                YI13NFileState yi13NFileState = mFileUploadStatusDictionary.get(fileName);
                Logger.d(TAG,"In the Loop file :" + yi13NFileState.getFileName() + yi13NFileState.getState());
                switch(yi13NFileState.getState()) {
                    // Upload its content
                    case Waiting:
                        /// Is the links count below the limit
                        /// Check for connectivity
                        /// Request for links
                        if( mCurrentUploadCount < mMaxUploadCount) { // yes, it's below the link limit
                            // update reachability info
                            if(!hasAcquiredReachabilityData) {
                                // fire feed to acquire the reachability data
                                mReachabilityDataProvider.forceRefreshSync();
                                mReachabilityData = (ReachabilityData) mReachabilityDataProvider.getData();
                                hasAcquiredReachabilityData = true;
                            }

                            if(mReachabilityData.mIsNetworkReachable) {
                                fireUpload(fileName);
                                mCurrentUploadCount++;
                                yi13NFileState.setState(YI13NFileState.State.InProgress);

                                // an uploaded file counts toward the files to get rid of
                                needToRemoveDiskCount--;
                                continue;
                            } else {
                                Logger.d(TAG,"No connection at this time, we would just skip the upload");
                            }
                        }
                        // A Waiting file that got no upload slot or no network is deleted while
                        // the quota stays positive; the queue order makes these the oldest files.
                        if(needToRemoveDiskCount > 0) { // disk is full
                            yi13NFileState.setState(YI13NFileState.State.Remove);
                            Logger.d(TAG, "DISK FULL. Need to delete file " + yi13NFileState.getFileName());
                            removeFile(yi13NFileState);
                            needToRemoveDiskCount--;
                            // log when DISK is full
                            LogParams diskParams = new LogParams();
                            diskParams.addPair("fileName", yi13NFileState.getFileName());
                            YI13NImpl.getInstance().logInternal("DISK FULL. Need to delete file", diskParams);
                        }
                        break;
                    // Falls through to Remove, so a successful file is deleted in the same pass.
                    case Done:
                        // uploaded successfully, need to remove
                        yi13NFileState.setState(YI13NFileState.State.Remove);
                        // no break, we need to remove it NOW!
                    case Remove:
                        // Delete Logging Files
                        removeFile(yi13NFileState);
                        break;
                    // Error files are never retried or deleted here and stay in the dictionary.
                    case Error:
                        // NO NEED TO DO ANYTHING BUT LOG FOR ERROR
                        Logger.e(TAG, "Encountered a file with error state : " + yi13NFileState.getFileName());
                        new LogParams().addPair("fileName", yi13NFileState.getFileName());
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG,"Process files encountered some issues",e);
        }
    }

    /**
     * Update MaxUploadCount
     * @param count
     */
    protected void setMaxUploadCount(int count) {
        // Takes effect on the next pass; a limit below the in-flight count starts no new uploads
        // until enough results arrive.
        mMaxUploadCount = count;
    }
}
