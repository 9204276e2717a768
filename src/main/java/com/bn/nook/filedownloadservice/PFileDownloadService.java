/*
 * Defines a Binder interface with a single call, downloadFile, which sends a URL, an optional
 * callback object and an int type, and returns a String. Stub is the receiving side: onTransact
 * unpacks each incoming parcel and calls the subclass's downloadFile. Proxy is the calling side:
 * it packs the same arguments, sends them through transact and reads back the String. asInterface
 * picks a direct reference or a Proxy for a given binder. Both sides depend on sharing DESCRIPTOR
 * and transaction code 1.
 */
package com.bn.nook.filedownloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PFileDownloadService extends IInterface {
   String downloadFile(String fileUrl, PFileDownloadCallback callback, int type) throws RemoteException;

   public static abstract class Stub extends Binder implements PFileDownloadService {
      private static final String DESCRIPTOR = "com.bn.nook.filedownloadservice.PFileDownloadService";
      /**
       * Equals IBinder.FIRST_CALL_TRANSACTION; Proxy and onTransact must use the same code.
       */
      static final int TRANSACTION_downloadFile = 1;

      public Stub() {
         // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this object
         // when caller and service share a process.
         this.attachInterface(this, DESCRIPTOR);
      }

      public static PFileDownloadService asInterface(IBinder obj) {
         PFileDownloadService result;
         if(obj == null) {
            result = null;
         } else {
            // A non-null local interface means same-process, so calls skip parceling; otherwise
            // every call goes through Proxy and transact.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(iin != null && iin instanceof PFileDownloadService) {
               result = (PFileDownloadService)iin;
            } else {
               result = new PFileDownloadService.Stub.Proxy(obj);
            }
         }

         return result;
      }

      public IBinder asBinder() {
         return this;
      }

      /**
       * TRANSACTION_downloadFile must read fields in exactly the order Proxy.downloadFile writes them: token,
       * URL, callback binder, type.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled = false;
         switch(code) {
         case TRANSACTION_downloadFile:
            // Throws SecurityException when the caller's interface token does not match
            // DESCRIPTOR, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            String fileUrl = data.readString();
            PFileDownloadCallback callback = com.bn.nook.filedownloadservice.PFileDownloadCallback.Stub.asInterface(data.readStrongBinder());
            int type = data.readInt();
            String result = this.downloadFile(fileUrl, callback, type);
            // The success header goes before the result, because Proxy calls readException before
            // readString.
            reply.writeNoException();
            reply.writeString(result);
            handled = true;
            break;
         case IBinder.INTERFACE_TRANSACTION:
            // INTERFACE_TRANSACTION
            reply.writeString(DESCRIPTOR);
            handled = true;
            break;
         default:
            // Unknown codes go to Binder's default handling, which reports them as unhandled.
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      private static class Proxy implements PFileDownloadService {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String downloadFile(String fileUrl, PFileDownloadCallback callback, int type) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken(DESCRIPTOR);
               data.writeString(fileUrl);
               IBinder callbackBinder;
               // A null callback is sent as a null binder, so the parcel layout stays the same.
               if(callback != null) {
                  callbackBinder = callback.asBinder();
               } else {
                  callbackBinder = null;
               }

               data.writeStrongBinder(callbackBinder);
               data.writeInt(type);
               // Flags 0 makes this a blocking call that waits for the reply.
               this.mRemote.transact(TRANSACTION_downloadFile, data, reply, 0);
               // Rethrows any exception the service side wrote into the reply, so result is read
               // only after success.
               reply.readException();
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }
      }
   }
}
