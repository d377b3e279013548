// Stand-in for Firebase Instance ID (Google's server): keeps a local token until it is deleted;
// the next getInstanceId() then makes a new one.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) token = UUID.randomUUID().toString();
        // The task is already complete; Firebase Instance ID gets the token from its server and
        // completes later.
        return Tasks.forResult(new InstanceIdResult(token));
    }

    /** Declares IOException as the served one does; the stand-in never throws it. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
