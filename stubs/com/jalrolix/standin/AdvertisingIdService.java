/*
 * Stand-in for Google Play services' advertising id service on the phone, which is not rebuilt
 * (an ad service): the host hands it to a bind of com.google.android.gms.ads.identifier.service.START
 * in the Play services package. It answers the two calls that the served client
 * (play-services-ads-identifier 17.0.0, AdvertisingIdClient.getAdvertisingIdInfo) makes over its
 * IAdvertisingIdService binder: the phone's advertising id (one random id per phone, as Play
 * services keeps one) and whether the user limits ad tracking.
 */
package com.jalrolix.standin;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public final class AdvertisingIdService extends Binder {
    public static final String PACKAGE = "com.google.android.gms";
    public static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int GET_ID = 1;
    private static final int IS_LIMIT_AD_TRACKING_ENABLED = 2;

    /**
     * The id is made anew with each instance of this binder and never stored, so it does not
     * outlast the object; Play services keeps the phone's id until the user resets it.
     */
    private final String id = UUID.randomUUID().toString();
    /** The user's choice in the phone's ad settings: tracking not limited. */
    private final boolean limitAdTracking = false;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == GET_ID) {
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == IS_LIMIT_AD_TRACKING_ENABLED) {
            data.enforceInterface(DESCRIPTOR);
            data.readInt(); // the client's default, unused: the phone holds the answer
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
