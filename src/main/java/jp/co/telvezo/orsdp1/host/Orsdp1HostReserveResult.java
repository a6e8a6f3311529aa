/*
 * Immutable value for a successful reservation, passed between components as a Parcelable.
 * ORLobbyListenerAdaptor forwards only the receipt number to the lobby listener; the reserve and
 * resource ids travel with it.
 */
package jp.co.telvezo.orsdp1.host;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reserved ticket: the receipt number the operator connects with.
 */
public class Orsdp1HostReserveResult implements Parcelable {

    private final String mReceiptNumber;
    private final int mReserveId;
    private final int mResourceId;

    public Orsdp1HostReserveResult(String receiptNumber, int reserveId, int resourceId) {
        mReceiptNumber = receiptNumber;
        mReserveId = reserveId;
        mResourceId = resourceId;
    }

    public String getReceiptNumber() {
        return mReceiptNumber;
    }

    public int getReserveId() {
        return mReserveId;
    }

    public int getResourceId() {
        return mResourceId;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is string, int, int and createFromParcel reads in the same order, so a new
        // field must go at the same position in both.
        out.writeString(mReceiptNumber);
        out.writeInt(mReserveId);
        out.writeInt(mResourceId);
    }

    public static final Creator<Orsdp1HostReserveResult> CREATOR = new Creator<Orsdp1HostReserveResult>() {
        @Override
        public Orsdp1HostReserveResult createFromParcel(Parcel in) {
            return new Orsdp1HostReserveResult(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public Orsdp1HostReserveResult[] newArray(int size) {
            return new Orsdp1HostReserveResult[size];
        }
    };
}
