// Stand-in for the firmware build server (test scope): it holds the private half of the RSA-2048
// pair whose public half is OTASecret.publicKeyBuf, and from an app's encryptKey and a plain image it
// writes the encrypted firmware file that the app downloads and OTASecret decrypts.
package stubs

import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object FirmwareBuildServer {
    private val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(
        "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDSAY8ZVbBuJ/SwZN8LMm4LGl6pzIEViiYZthZd0SFZYY4LwYIOfnp9GlNCkUX58y9ZYL4kn2RuOHF6oEsyeeSIblxJSx6FwoLq3xNMr4HW/Am8PAC9X0jhuqhuEIm2aGItfLuwVSd1FH5XqU5rFf+aN8tIa1VYYaftuZLdV+U8qCUv64musTrUh/YPtGvmc+1sqjTXYXmz025we049SHQY/BMKYOakS7dEyeBtoTGl4P4r4nMu/H/ZHIXvxeeBGOhWmZCFHe0SNuDZpJ3cmJkzsuDi/jxosB3JstcMv6qHhG6r0k6ntl4uzCZl0Ttl3DqRwTxANTDuQlw433NsFXKFAgMBAAECggEATddOF3Hvp6UfyZJaKmhS6cKoe//ViQpf/P/FYpj154+Fe04KyxyOgniTjAUVDwTY9CQr1p9ONpytU2q+9MLBtuBRTMmPUr06kZyGJtKXKfzaDu+expLfDOyHKeTvZrFiUsH9P+sQaRFjk1KqQn8w8xTjQMCoLc5k1HUIvwqpacWtrhDC/SRn3VNygcNtBcu+/f/kydg9Qej8kZEdtVm3eH1FL/SOg/10BvPiiPXWEarfbE9V7MhSHdkGC0Vaz5Mv/J0U9wLn2qNkuP6Za5iH21eCZD7eyt59KzfPgZZ4Mw3Tf73ocMvx9HpQkEnnnwAqhs2HZE226rfvMVISbWmBsQKBgQDuc+dzLBjyv103ldgNXRPOAO3pTeWTcrtwC2xiNF0teeFKz7qbU1b4qwhC4gIzQFsFyjE3NVtE2qPIPCp2FmGzcea3mAPmvrsyhTLya7tDj7vjr13wAzSyf8xrs7f2318CIkRYuCNE3dp9hKfZOmuuljmaCyI7QVuL/cVFTfBj7wKBgQDhdcMTXuWfiJdgSqucMdspTv+V1ft3XfzSEHAYGgofsLeTm7YeNLacEoch5j9w+c95l3OU9eWH/HUTJOxFpsOFKAHI6CD99qBRwYuRnp+ALM190MMgqiMbQ0WIH8OwWk8WUPgk6KhF892VYIY/zgdw+QrLCPgzQe1pUfp7r6kMywKBgDrss143oHakKWHqCnjK7nDys9f6Yuf76yu19vORoxDw1GaLTL7DanOKuEDm3spRdezJWT4eVk5+hQifLZL+1ufkFrJ5w0ULDvFeDwfu7Vi1tSV/mYQNFsGhaR+YSrab3juFwkP2ROjotexckqnQkPmUr+lMJQpljTzb2hrVNrlLAoGBAMCLUqLbW1zoSObqPi6xgUqA9dNfoFcrxDsd4K0kp9qyj8SWqWyYdg9J32/689km7qIXzpS7f1+oIc/Mq588MSQpq4SJgYuCMR5BHVGqVuse2AuH2uytgDfLNrlu7y9PoNUdJx5WN0cuYeEtQtmAuWgot6f3rAgSWI+mfDVfKg8LAoGBAKLRXb/hwPwge4zfnlA5+kREtQdrCcvs69um5gSF+ARrwoUeam9fByxIFV2cGzWx0rH6rS030ZxwkgIQDsMElN+IpmUos23oWSj3yy44OdCJ+k9CiaYif7V9TmZ2mg/O31syxUXkUbdNBp30hvLwWmciFbwQbB6mdtCAQlwZ45PL",
        Base64.DEFAULT)))

    /** The AES key inside an encryptKey: the hex text of the key under RSA/ECB/PKCS1Padding. */
    fun keyOf(encryptKey: String): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        return cipher.doFinal(ByteArray(encryptKey.length / 2) { encryptKey.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
    }

    /** Writes the firmware file for encryptKey: the image under AES/OFB/NoPadding with a zero IV. */
    fun writeFirmware(encryptKey: String, image: ByteArray, file: File): File {
        val cipher = Cipher.getInstance("AES/OFB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyOf(encryptKey), "AES"), IvParameterSpec(ByteArray(16)))
        file.writeBytes(cipher.doFinal(image))
        return file
    }
}
