package com.bn.nook.filedownloadservice;

import android.os.RemoteException;

/**
 * AFFileDownloadCallback is an abstract class, used to implement the 
 * IAFFileDownloadServiceCallback interface declared in aidl file.
 *
 */
public abstract class AFFileDownloadCallback extends IAFFileDownloadServiceCallback.Stub {
    

    /**
     * This is a callback method called once a file download request has been completed
     * which will then be used to invoke the service using the url and the file path
     * 
     * @param url The url of the file downloaded
     * @param filePath absolute path where the file was saved. 
     */
    public abstract void fileDownloadComplete(String url,
            String filePath) throws RemoteException;


    /**
     * This is a callback method called if file download request has failed
     * which will then used to invoke the service using url and the reason why
     * the file download failed.
     * 
     * @param url of the file
     * @param reasonText detailed reason for failure
     */
    public abstract void fileDownloadFailed(String url, String reasonText) 
    	throws RemoteException;

    /**
     * This method is used to check whether an IO download task that is queued but 
     * not yet started should be prevented from starting or not. 
     * 
     * @param key key for this IO download task
     * @return true if the IO download task is cancelled by the client
     */
    public abstract boolean isCancelled(String key) throws RemoteException;

}
