// Stand-in for Google's googleid library (a sign-in service that is not rebuilt here): only the members
// that GoogleSignInManager calls (see androidx/credentials/Credentials.kt).
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetGoogleIdOption private constructor() : CredentialOption() {
    class Builder {
        /**
         * These setters drop their values, so the built option keeps no client ID, filter or
         * auto-select flag, unlike the googleid library's builder.
         */
        fun setFilterByAuthorizedAccounts(filter: Boolean) = this
        fun setServerClientId(serverClientId: String) = this
        fun setAutoSelectEnabled(autoSelect: Boolean) = this
        fun build() = GetGoogleIdOption()
    }
}

class GetSignInWithGoogleOption(val serverClientId: String, val nonce: String?) : CredentialOption() {
    class Builder(private val serverClientId: String) {
        private var nonce: String? = null
        fun setNonce(nonce: String?) = apply { this.nonce = nonce }
        fun build() = GetSignInWithGoogleOption(serverClientId, nonce)
    }
}

class GoogleIdTokenParsingException(cause: Throwable?) : Exception(cause)

class GoogleIdTokenCredential(val idToken: String) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        const val ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"

        @JvmStatic fun createFrom(data: Bundle) =
            GoogleIdTokenCredential(data.getString(ID_TOKEN) ?: throw GoogleIdTokenParsingException(null))
    }
}
