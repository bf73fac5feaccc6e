// Stand-in for the Facebook Login SDK (a sign-in service that is not rebuilt here): only the members that
// FacebookLoginButton calls. It signs in standin.LocalIdentity at once instead of opening Facebook.
package com.facebook

import com.facebook.login.LoginResult

interface CallbackManager {
    object Factory {
        @JvmStatic fun create(): CallbackManager = object : CallbackManager {}
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

open class FacebookException(message: String?) : RuntimeException(message)

class AccessToken(val token: String)

internal val callbacks = mutableMapOf<CallbackManager, FacebookCallback<LoginResult>>()
