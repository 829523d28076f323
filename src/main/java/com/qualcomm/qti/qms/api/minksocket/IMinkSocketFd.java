/*
 * Defines a Binder interface whose one call, request, takes a service name and an int array and
 * returns a file descriptor. Stub is the server side: onTransact checks the interface token,
 * unpacks the arguments from the incoming Parcel, calls the subclass's request, and writes the
 * descriptor followed by the array into the reply.
 */
package com.qualcomm.qti.qms.api.minksocket;

public interface IMinkSocketFd extends android.os.IInterface
{
    public android.os.ParcelFileDescriptor request(java.lang.String service, int[] maxSizes) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements com.qualcomm.qti.qms.api.minksocket.IMinkSocketFd
    {
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION)
            {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_request:
                {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1_length;
                    // Only the array length crosses from the caller, and the server allocates a
                    // zeroed array of that size for request to fill; a length of 3 yields int[3],
                    // while a negative length passes null.
                    _arg1_length = data.readInt();
                    int[] _arg1;
                    if (_arg1_length < 0)
                    {
                        _arg1 = null;
                    }
                    else
                    {
                        _arg1 = new int[_arg1_length];
                    }
                    // Rejects the call if the Parcel still holds unread data after the arguments.
                    data.enforceNoDataAvail();
                    android.os.ParcelFileDescriptor _result = this.request(_arg0, _arg1);
                    reply.writeNoException();
                    // The return-value flag lets the ParcelFileDescriptor close its local
                    // descriptor once it is written. The array follows the descriptor, so the
                    // caller must read them in that order.
                    reply.writeTypedObject(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    reply.writeIntArray(_arg1);
                    return true;
                }
                default:
                {
                    // Codes not handled above go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static final String DESCRIPTOR = "com.qualcomm.qti.qms.api.minksocket.IMinkSocketFd";

        static final int TRANSACTION_request = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

    }
}
