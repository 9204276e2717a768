package com.bn.nook.filedownloadservice;

import android.os.RemoteException;

/**
 * The AIDL class used to call a AFFile Service to placed the file in perm dir
 * 
 */
public abstract class FileDownlaodCallBack extends PFileDownloadCallback.Stub {

    /**
     * This is a call back method called once a file download request has been
     * completed which will then be used to invoke the service using the url and
     * the file path
     * 
     * @param url
     *            The url of the file downloaded
     * @param filePath
     *            absolute path after the file is placed in /perm
     */
    public abstract void callbackMethod(String url, String filePath) throws RemoteException;
}
