// Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (firebase-iid): the token of a
// successful FirebaseInstanceId.getInstanceId().
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
