// Stand-in for Firebase's instance-id service, whose tokens come from Google's servers, which these
// machines can't reach: the token is a random id made on the device once per run of the app.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * The task is already complete here, unlike the library's task, which waits on a server.
     */
    val instanceId: Task<InstanceIdResult?> = Tasks.forResult(InstanceIdResult(UUID.randomUUID().toString()))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}

class InstanceIdResult(val token: String)
