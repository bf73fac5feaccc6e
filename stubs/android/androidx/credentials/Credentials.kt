// Stand-in for androidx.credentials with Google's provider (a sign-in service that is not rebuilt here): only
// the members that GoogleSignInManager calls. getCredential answers with a Google ID token for
// standin.LocalIdentity, or NoCredentialException when no account is signed in on the device.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import standin.LocalIdentity

open class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

open class CredentialOption

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

class GetCredentialRequest(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options += option }
        fun build() = GetCredentialRequest(options.toList())
    }
}

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse
    suspend fun clearCredentialState(request: ClearCredentialStateRequest)

    companion object {
        @JvmStatic fun create(context: Context): CredentialManager = object : CredentialManager {
            override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
                val token = LocalIdentity.token("google") ?: throw NoCredentialException("No Google account")
                val data = Bundle().apply { putString(GoogleIdTokenCredential.ID_TOKEN, token) }
                return GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))
            }

            override suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
                LocalIdentity.email = null
            }
        }
    }
}
