/*
 * Immutable value for a resolved ticket, passed as a Parcelable: the session server URL, session
 * id, the operator's display name and two ids. ORLobbyListenerAdaptor does not forward onResolve,
 * so none of it reaches the lobby listener through that adaptor.
 */
package jp.co.telvezo.orsdp1.host;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An operator took the ticket: where the host session runs and who connects.
 */
public class Orsdp1HostResolveResult implements Parcelable {

    private final String mServerUrl;
    private final String mSessionId;
    private final String mDisplayName;
    private final int mClientId;
    private final int mResourceId;

    public Orsdp1HostResolveResult(String serverUrl, String sessionId, String displayName,
                                   int clientId, int resourceId) {
        mServerUrl = serverUrl;
        mSessionId = sessionId;
        mDisplayName = displayName;
        mClientId = clientId;
        mResourceId = resourceId;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getClientId() {
        return mClientId;
    }

    public int getResourceId() {
        return mResourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Three strings, then two ints; because the strings share a type, swapping two writes or
        // two reads would not fail but would silently exchange values, such as the session id read
        // back as the server URL.
        out.writeString(mServerUrl);
        out.writeString(mSessionId);
        out.writeString(mDisplayName);
        out.writeInt(mClientId);
        out.writeInt(mResourceId);
    }

    public static final Creator<Orsdp1HostResolveResult> CREATOR = new Creator<Orsdp1HostResolveResult>() {
        @Override
        public Orsdp1HostResolveResult createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, which keeps these reads in the same order as
            // the writes.
            return new Orsdp1HostResolveResult(in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readInt());
        }

        @Override
        public Orsdp1HostResolveResult[] newArray(int size) {
            return new Orsdp1HostResolveResult[size];
        }
    };
}
