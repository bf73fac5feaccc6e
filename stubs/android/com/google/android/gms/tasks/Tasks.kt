// Stand-in for Google Play services' tasks (com.google.android.gms.tasks), which need Play services on a
// device: only the members that the app's LocationManager calls. A task is complete when it is made.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>) = apply { if (exception == null) listener.onSuccess(result as T) }

    fun addOnFailureListener(listener: OnFailureListener) = apply { exception?.let(listener::onFailure) }

    companion object {
        internal fun <T> of(block: () -> T): Task<T> = try {
            Task(block(), null)
        } catch (e: Exception) {
            Task(null, e)
        }
    }
}

class CancellationToken internal constructor() {
    var isCancellationRequested = false
        internal set
}

class CancellationTokenSource {
    val token = CancellationToken()

    fun cancel() {
        token.isCancellationRequested = true
    }
}
