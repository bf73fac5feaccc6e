/*
 * Signs a user in with Google through Android Credential Manager and hands the resulting ID token,
 * or an exception, to the caller's callbacks. googleSignIn builds a request with two Google
 * credential options. requestSignIn runs that request, and handleCredentials pulls the ID token
 * out of the returned credential. The singleton holds one shared CredentialManager, which signOut
 * also uses to clear the stored credential state. When filtering by authorized accounts finds no
 * credential, the whole flow starts once more without that filter.
 */
package com.example.oriondating.components.authentication.utils

import android.content.Context
import android.content.pm.PackageManager

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.Credential
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.NoCredentialException

import com.example.oriondating.R
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import timber.log.Timber

object GoogleSignInManager {

    /**
     * Built lazily from the Context of the first call, then reused by later calls; each public
     * entry point checks isInitialized before touching it.
     */
    private lateinit var credentialManager: CredentialManager

    suspend fun googleSignIn(
        context: Context,
        serverClientId: String,
        filterByAuthorizedAccounts:Boolean,
        doOnSuccess: (String) -> Unit,
        doOnError: (Exception) -> Unit
    ) {
        Timber.tag("GoogleSignInManager").d("googleSignInCalled %s", serverClientId)
        if (!::credentialManager.isInitialized) {
            credentialManager = CredentialManager.create(context)
        }
        // Auto-select is disabled, so an account is not picked for the user without a prompt.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
            .setServerClientId(serverClientId)
            .setAutoSelectEnabled(false)
            .build()

        // The nonce is read from a string resource, so every request sends the same nonce.
        val signInOption = GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(context.getString(R.string.google_signin_nonce))
            .build()

        // Both options go into one request, and Credential Manager returns a single credential
        // answering one of them.
        val getCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(signInOption)
            .addCredentialOption(googleIdOption)
            .build()
        requestSignIn(
            context,
            getCredentialRequest,
            serverClientId,
            filterByAuthorizedAccounts,
            doOnSuccess,
            doOnError
        )
    }

    private suspend fun requestSignIn(
        context: Context,
        request: GetCredentialRequest,
        serverClientId: String,
        filterByAuthorizedAccounts: Boolean,
        doOnSuccess: (String) -> Unit,
        doOnError: (Exception) -> Unit
    ) {
        try {
            val result = credentialManager.getCredential(context, request)
            // A null token means the credential was not a parseable Google ID token; it is
            // reported as an "Invalid user" error, not thrown.
            val token = handleCredentials(result.credential)
            if (token != null)
                doOnSuccess(token)
            else doOnError(Exception("Invalid user"))
        } catch (e: Exception) {
            // Fallback retry: if the first attempt used filterByAuthorizedAccounts = true and
            // found nothing, googleSignIn runs again with false. On that second pass this
            // condition is false, so another NoCredentialException reaches doOnError and cannot
            // loop.
            if (e is NoCredentialException && filterByAuthorizedAccounts) {
                Timber.tag("GoogleSignInManager").d(e.toString())
                googleSignIn(
                    context,
                    serverClientId,
                    false,
                    doOnSuccess,
                    doOnError
                )
            } else {
                Timber.tag("GoogleSignInManager").d(e.toString())
                doOnError(e)
            }
        }
    }

    /**
     * Returns the ID token only for a CustomCredential of the Google ID token type that parses. A
     * wrong type or a GoogleIdTokenParsingException is logged and falls through to null.
     */
    private fun handleCredentials(credential: Credential): String? {
        Timber.tag("GoogleSignInManager").d(credential.toString())
        if (credential is CustomCredential) {
            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                try {
                    val googleIdTokenCredential =
                        GoogleIdTokenCredential.createFrom(credential.data)
                    Timber.tag("GoogleSignInManager")
                        .d("googleIdTokenCredential received")
                    return googleIdTokenCredential.idToken
                } catch (e: GoogleIdTokenParsingException) {
                    Timber.tag("GoogleSignInManager")
                        .e("Received an invalid google id token response %s", e)
                }
            } else {
                // Catch any unrecognized custom credential type here.
                Timber.tag("GoogleSignInManager").e("Unexpected type of credential")
            }
        } else {
            // Catch any unrecognized credential type here.
            Timber.tag("GoogleSignInManager").e("Unexpected type of credential")
        }
        return null
    }

    /**
     * Creates the manager if sign-in never ran, then clears the credential state it holds.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    suspend fun signOut(context: Context) {
        if (!::credentialManager.isInitialized) {
            credentialManager = CredentialManager.create(context)
        }
        credentialManager.clearCredentialState(ClearCredentialStateRequest())
    }
}
