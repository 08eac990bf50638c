// Stand-in for Firebase Cloud Messaging: hands out this install's push token; nothing is sent or
// received; not Google's code.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.randomId

class FirebaseMessaging private constructor() {
    private val value = randomId(22) + ":" + randomId(40) // made once per process

    val token: Task<String> get() = Tasks.forResult(value)

    companion object {
        private val instance = FirebaseMessaging()
        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
