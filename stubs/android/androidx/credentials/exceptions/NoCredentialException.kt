// Stand-in for androidx.credentials (see androidx/credentials/Credentials.kt).
package androidx.credentials.exceptions

class NoCredentialException(message: String?) : Exception(message)
