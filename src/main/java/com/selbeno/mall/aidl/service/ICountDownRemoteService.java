/*
 * Binder interface to CountDownService with three calls. Stub runs on the service side: onTransact
 * checks the interface token, reads the arguments and calls the matching method. Proxy runs on the
 * caller side: it writes the token and arguments into a Parcel, sends them by transact and waits,
 * then rethrows any exception that came back. asInterface picks the local object in the same
 * process and a Proxy otherwise. Both sides must agree on DESCRIPTOR, the transaction codes and
 * the 1/0 flag written before an OrderEntity.
 */
package com.selbeno.mall.aidl.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.selbeno.mall.entity.OrderEntity;

/**
 * CountDownService 提供给各页面的远程接口（即 aidl 会生成的代码，手写）：
 * reset 把商品加入本地购物车，refreshCountDown 重新统计并广播数量，clear 把本地商品全部置为失效。
 */
public interface ICountDownRemoteService extends IInterface {

	void reset(OrderEntity order) throws RemoteException;

	void refreshCountDown() throws RemoteException;

	void clear() throws RemoteException;

	public static abstract class Stub extends Binder implements ICountDownRemoteService {
		/**
		 * The proxy writes this token first and enforceInterface checks it, so a caller using
		 * another interface name is rejected.
		 */
		private static final String DESCRIPTOR = "com.selbeno.mall.aidl.service.ICountDownRemoteService";
		/**
		 * The codes go up from FIRST_CALL_TRANSACTION in the order reset, refreshCountDown, clear;
		 * for example, clear is FIRST_CALL_TRANSACTION + 2.
		 */
		static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_refreshCountDown = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 2;

		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface return it within the same process.
			attachInterface(this, DESCRIPTOR);
		}

		/** 同一进程内直接返回服务对象，否则返回代理。 */
		public static ICountDownRemoteService asInterface(IBinder obj) {
			// A null binder, for example one not yet connected, gives null instead of a proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ICountDownRemoteService) {
				return (ICountDownRemoteService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's request for the interface name.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_reset:
				data.enforceInterface(DESCRIPTOR);
				// A leading 0 means the caller sent null, and reset then gets null. Otherwise the
				// order is read with OrderEntity.CREATOR.
				reset(data.readInt() != 0 ? OrderEntity.CREATOR.createFromParcel(data) : null);
				// Writing "no exception" lets the proxy's readException return normally.
				reply.writeNoException();
				return true;
			case TRANSACTION_refreshCountDown:
				data.enforceInterface(DESCRIPTOR);
				refreshCountDown();
				reply.writeNoException();
				return true;
			case TRANSACTION_clear:
				data.enforceInterface(DESCRIPTOR);
				clear();
				reply.writeNoException();
				return true;
			}
			// Codes not listed here go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ICountDownRemoteService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void reset(OrderEntity order) throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				if (order != null) {
					data.writeInt(1);
					// This must mirror OrderEntity.CREATOR, which reads the entity back after the
					// flag.
					order.writeToParcel(data, 0);
				} else {
					data.writeInt(0);
				}
				call(TRANSACTION_reset, data);
			}

			@Override
			public void refreshCountDown() throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				call(TRANSACTION_refreshCountDown, data);
			}

			@Override
			public void clear() throws RemoteException {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				call(TRANSACTION_clear, data);
			}

			/**
			 * Flags 0 make the call wait for the reply. Both parcels are recycled in finally, even
			 * when transact or readException throws.
			 */
			private void call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					// Rethrows on this side any exception the service recorded in the reply.
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
