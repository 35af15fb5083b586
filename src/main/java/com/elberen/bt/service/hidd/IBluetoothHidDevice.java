/*
 * Carries the three HID Device queries across a binder in the layout that AIDL generates. A caller
 * gets an IBluetoothHidDevice from asInterface. In the same process this is the service's own
 * Stub; otherwise it is a Proxy that writes each call into a Parcel and sends it with transact. On
 * the service side, Stub.onTransact reads the transaction code, checks the interface token, calls
 * the matching method and writes the reply. Both sides must agree on the descriptor, the
 * transaction codes and each call's parcel layout, including the leading 0 or 1 that marks a null
 * or present device.
 */
package com.elberen.bt.service.hidd;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the HID Device service, in the shape that AIDL gives it.
 */
public interface IBluetoothHidDevice extends IInterface {
    List<BluetoothDevice> getConnectedDevices() throws RemoteException;

    List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) throws RemoteException;

    int getConnectionState(BluetoothDevice device) throws RemoteException;

    /** Local side of the interface: the service extends it. */
    abstract class Stub extends Binder implements IBluetoothHidDevice {
        /**
         * Written by Proxy as the interface token and checked by enforceInterface, which throws
         * SecurityException when a parcel carries a different token.
         */
        private static final String DESCRIPTOR = "com.elberen.bt.service.hidd.IBluetoothHidDevice";
        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order, and both peers must use
         * the same numbering or calls reach the wrong method.
         */
        static final int TRANSACTION_getConnectedDevices = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getDevicesMatchingConnectionStates = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getConnectionState = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, so
            // in-process callers skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object where the service runs in this process, else a proxy of the binder. */
        public static IBluetoothHidDevice asInterface(IBinder obj) {
            // A null binder gives a null interface instead of a Proxy that would fail on its first
            // call.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBluetoothHidDevice) {
                return (IBluetoothHidDevice) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case TRANSACTION_getConnectedDevices:
                data.enforceInterface(DESCRIPTOR);
                List<BluetoothDevice> connected = getConnectedDevices();
                // Written before the result because Proxy calls readException first and only then
                // reads the payload.
                reply.writeNoException();
                reply.writeTypedList(connected);
                return true;
            case TRANSACTION_getDevicesMatchingConnectionStates:
                data.enforceInterface(DESCRIPTOR);
                // createIntArray reads a length-prefixed array, and a length of -1 gives null,
                // which is how Proxy sends a null states array.
                List<BluetoothDevice> matching = getDevicesMatchingConnectionStates(data.createIntArray());
                reply.writeNoException();
                reply.writeTypedList(matching);
                return true;
            case TRANSACTION_getConnectionState:
                data.enforceInterface(DESCRIPTOR);
                // A flag of 0 means the caller passed null, so no device bytes follow and null
                // reaches getConnectionState.
                BluetoothDevice device = data.readInt() != 0 ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
                int state = getConnectionState(device);
                reply.writeNoException();
                reply.writeInt(state);
                return true;
            default:
                // Unknown codes go to Binder, which answers built-in transactions such as the
                // interface query.
                return super.onTransact(code, data, reply, flags);
            }
        }

        /** Remote side: each call is one transaction on the service's binder. */
        private static class Proxy implements IBluetoothHidDevice {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<BluetoothDevice> getConnectedDevices() throws RemoteException {
                // Both parcels come from a pool, and the finally block returns them even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getConnectedDevices, data, reply, 0);
                    // Rethrows any exception the service wrote with writeException, so the caller
                    // sees the service's failure.
                    reply.readException();
                    // A null list written by the service arrives as length -1, and
                    // createTypedArrayList turns that back into null.
                    return reply.createTypedArrayList(BluetoothDevice.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeIntArray(states);
                    mRemote.transact(TRANSACTION_getDevicesMatchingConnectionStates, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(BluetoothDevice.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getConnectionState(BluetoothDevice device) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the same 1-then-device or 0 prefix that onTransact reads back, so a
                    // null device survives the trip.
                    if (device != null) {
                        data.writeInt(1);
                        device.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_getConnectionState, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
