package com.jalvolix.birthdayinvitationmaker

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's SHA1withRSA signature against the app's base64 public key. The key is a
 * placeholder that no one has filled in, so every purchase fails verification and stays unpaid.
 */
object Security {
    private const val BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

    fun verifyPurchase(signedData: String, signature: String): Boolean {
        if (signedData.isEmpty() || signature.isEmpty()) return false
        val key = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA1withRSA")
        verifier.initVerify(key)
        verifier.update(signedData.toByteArray())
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT))
    }
}
