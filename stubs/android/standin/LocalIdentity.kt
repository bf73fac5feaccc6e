// Stand-in, not the real service: the account that the stand-in sign-in services (com.facebook.*,
// androidx.credentials, googleid in this folder) sign in, as the person would pick it on a device.
// Its token is an unsigned JWT naming that account; the app sends it on to its server like a real one.
package standin

import android.util.Base64

object LocalIdentity {
    /** The signed-in account's e-mail; null means no account on the device. */
    @JvmStatic var email: String? = System.getProperty("standin.account")

    fun token(provider: String): String? = email?.let {
        val enc = { s: String -> Base64.encodeToString(s.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
        enc("""{"alg":"none"}""") + "." + enc("""{"iss":"$provider","email":"$it","name":"${it.substringBefore('@')}"}""") + "."
    }
}
