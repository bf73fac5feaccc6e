// Stand-in for the Facebook Login SDK's LoginManager (see com/facebook/Facebook.kt).
package com.facebook.login

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.callbacks
import standin.LocalIdentity

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbacks[callbackManager] = callback
    }

    fun unregisterCallback(callbackManager: CallbackManager) {
        callbacks.remove(callbackManager)
    }

    /** Answers at once, without an activity: the local account's token, or an error when there is none. */
    fun createLogInActivityResultContract(callbackManager: CallbackManager, loggerID: String?) =
        object : ActivityResultContract<Collection<String>, Unit>() {
            override fun createIntent(context: Context, input: Collection<String>) = Intent("com.facebook.LOGIN")
            override fun parseResult(resultCode: Int, intent: Intent?) = Unit
            // The requested permissions and logger ID are ignored here; the Facebook SDK instead
            // asks the user to grant those permissions in its login screen.
            override fun getSynchronousResult(context: Context, input: Collection<String>): SynchronousResult<Unit> {
                val callback = callbacks[callbackManager]
                val token = LocalIdentity.token("facebook")
                if (token == null) callback?.onError(FacebookException("No Facebook account"))
                else callback?.onSuccess(LoginResult(AccessToken(token)))
                return SynchronousResult(Unit)
            }
        }

    companion object {
        private val instance = LoginManager()
        @JvmStatic fun getInstance() = instance
    }
}
