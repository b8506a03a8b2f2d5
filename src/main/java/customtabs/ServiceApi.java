/*
 * Declares a Binder interface for a Custom Tabs service and a client-side proxy that turns each
 * call into a Parcel transaction. Stub.asInterface returns the local object when the binder is in
 * the same process and otherwise wraps it in Proxy. Each Proxy method writes the interface token,
 * then its arguments in a fixed order, and sends them with a method-specific code. It then
 * rethrows any exception carried in the reply and reads an int as the boolean result. Both parcels
 * are recycled in finally, even when transact or readException throws.
 */
package customtabs;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Basic interface for controlling Custom Tabs API.
 */
public interface ServiceApi extends IInterface
{
	/**
	 * The $ characters become dots when the class loads; this string is the token written at the
	 * head of every request and the key used to look up a local implementation.
	 */
	public static final String DESCRIPTOR="android$support$customtabs$ICustomTabsService".replace('$', '.');

	boolean prepare(long sessionId) throws RemoteException;
	boolean configure(Callback cb, Bundle extras) throws RemoteException;
	boolean openSession(Callback cb, Bundle extras) throws RemoteException;
	boolean handleRelation(Callback cb, IBinder session, Bundle extras) throws RemoteException;

	boolean register(Callback cb) throws RemoteException;
	abstract class ParcelUtil
	{
		/**
		 * Writes a 1 followed by the object, or a lone 0 for null, so the reader can tell a
		 * missing Bundle from an empty one.
		 */
		private static void writeParcelable(Parcel parcel, Parcelable t, int flags)
		{
			if (t != null) {
				parcel.writeInt(1);
				t.writeToParcel(parcel, flags);
			} else {
				parcel.writeInt(0);
			}
		}
	}

	abstract class Stub extends Binder implements ServiceApi
	{

		public static ServiceApi asInterface(IBinder obj)
		{

			// A null binder yields null rather than a proxy.
			if ((obj==null)) {
				return null;
			}
			// Non-null only when an object registered under DESCRIPTOR lives in this process, in
			// which case calls skip marshalling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof ServiceApi))) {
				return ((ServiceApi)iin);
			}
			return new Proxy(obj);
		}

		/**
		 * These codes are what the remote side receives to pick the method; each Proxy method
		 * passes its own code to transact.
		 */
		static final int TRANSACTION_prepare=2;
		static final int TRANSACTION_register=3;
		static final int TRANSACTION_configure=13;
		static final int TRANSACTION_openSession=10;
		static final int TRANSACTION_handleRelation=14;
		private static class Proxy implements ServiceApi
		{
			private IBinder remote;
			Proxy(IBinder remote)
			{
				this.remote=remote;
			}
			@Override public IBinder asBinder()
			{
				return (this.remote);
			}
			@Override public boolean prepare(long sessionId) throws RemoteException
			{
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(sessionId);
					remote.transact(Stub.TRANSACTION_prepare, _data, _reply, 0);
					// Called before readInt, so a failure reported by the remote side is rethrown
					// here instead of being read as a result.
					_reply.readException();
					_result=(0!=_reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			@Override public boolean register(Callback cb) throws RemoteException
			{

				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeStrongInterface writes the callback's binder, or null when cb is null.
					_data.writeStrongInterface(cb);
					remote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
					_reply.readException();
					_result=(0!=_reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			@Override public boolean configure(Callback cb, Bundle extras) throws RemoteException
			{
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface(cb);
					ParcelUtil.writeParcelable(_data, extras, 0);
					remote.transact(Stub.TRANSACTION_configure, _data, _reply, 0);
					_reply.readException();
					_result=(0!=_reply.readInt());
				}
				finally 
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override public boolean openSession(Callback cb, Bundle extras) throws RemoteException
			{
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface(cb);
					ParcelUtil.writeParcelable(_data, extras, 0);
					remote.transact(Stub.TRANSACTION_openSession, _data, _reply, 0);
					_reply.readException();
					_result=(0!=_reply.readInt());
				}
				finally 
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			@Override public boolean handleRelation(Callback cb, IBinder b, Bundle extras) throws RemoteException
			{
				Parcel _data=Parcel.obtain();
				Parcel _reply=Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);

					_data.writeStrongInterface(cb);
					// The session binder sits between the callback and the extras, and the fields
					// are read back in this same order.
					_data.writeStrongBinder(b);
					ParcelUtil.writeParcelable(_data, extras, 0);
					remote.transact(Stub.TRANSACTION_handleRelation, _data, _reply, 0);
					_reply.readException();
					_result=(0!=_reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
