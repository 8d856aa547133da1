// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid), written from the app's call
// in LoginActivity. There is no Firebase project here. getInstance() needs no context: the token
// is made on the device, randomly, once per process, and kept in a static field, so it is stable
// while the app runs and new after a restart. getInstanceId() answers with a real, completed
// play-services-tasks Task, whose listeners run on the main thread.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token;

    private FirebaseInstanceId() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        token = hex.toString();
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(() -> token);
    }
}
