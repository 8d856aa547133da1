// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid): what getInstanceId yields.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
