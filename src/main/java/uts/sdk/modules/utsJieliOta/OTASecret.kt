/*
 * Generates a per-session AES key from a random UUID, RSA-encrypts it with the embedded public key
 * and returns it as hex, then uses the same key to AES-OFB decrypt a firmware file. The key lives
 * in instance state, so createHexStringKey or restoreKey must run before decryptFirmwareFile,
 * which otherwise returns null. Failures in key parsing, encryption or decryption are caught and
 * printed, and come back as null or empty arrays rather than exceptions.
 */
package uts.sdk.modules.utsJieliOta

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 固件密钥生成与固件解密
 */
class OTASecret {
    companion object {
        /** 公钥版本 */
        const val pubKeyVer: Int = 3

        // RSA 2048 公钥（X.509 DER），私钥由固件构建服务器持有
        private val publicKeyBuf = Base64.decode(
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0gGPGVWwbif0sGTfCzJuCxpeqcyBFYomGbYWXdEhWWGOC8GCDn56fRpTQpFF+fMvWWC+JJ9kbjhxeqBLMnnkiG5cSUsehcKC6t8TTK+B1vwJvDwAvV9I4bqobhCJtmhiLXy7sFUndRR+V6lOaxX/mjfLSGtVWGGn7bmS3VflPKglL+uJrrE61If2D7Rr5nPtbKo012F5s9NucHtOPUh0GPwTCmDmpEu3RMngbaExpeD+K+JzLvx/2RyF78XngRjoVpmQhR3tEjbg2aSd3JiZM7Lg4v48aLAdybLXDL+qh4Ruq9JOp7ZeLswmZdE7Zdw6kcE8QDUw7kJcON9zbBVyhQIDAQAB",
            Base64.DEFAULT
        )

        /**
         * Indexed by a nibble 0–15 in byteToHexString to give uppercase hex digits.
         */
        private val HEX_ARRAY: CharArray = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
    }

    /**
     * Null until one of the two setters runs. 32 ASCII bytes select AES-256.
     */
    private var key: ByteArray? = null // 32 字节 AES key（去掉横线的 UUID）

    /**
     * Dashed UUID text matching key; passing it back to restoreKey rebuilds identical key bytes.
     */
    var keyStr: String? = null

    /**
     * 创建 AES Key 并用 RSA 公钥加密，返回 hex 字符串用于查询构建任务。
     */
    fun createHexStringKey(): String {
        val uuid = UUID.randomUUID()
        // A UUID string is 36 characters; dropping its four dashes leaves 32 hex characters, so
        // the UTF-8 key is 32 bytes.
        key = uuid.toString().replace("-", "").toByteArray(Charsets.UTF_8)
        keyStr = uuid.toString()
        // RSA output is as long as the key modulus, e.g. 256 bytes for 2048 bits, giving 512 hex
        // characters; a parse or encryption failure yields zero bytes and a zero-length string.
        return byteToHexString(publicKeyEncrypt(key!!, getPublicKey(publicKeyBuf)))
    }

    /**
      * 恢复秘钥(把文件传输UUID转换)
     */
    fun  restoreKey(uuidStr: String) {
        keyStr = uuidStr
        // No format check: text that does not end up 16, 24 or 32 bytes makes the cipher init
        // throw, which aesFile turns into an empty array.
        key = uuidStr.replace("-", "").toByteArray(Charsets.UTF_8)
    }


    /**
     * 解密固件文件（AES-OFB, key=createHexStringKey / restoreKey 结果, iv=16 个 0）。
     */
    fun decryptFirmwareFile(filePath: String): ByteArray? {
        return try {
            val input = FileInputStream(filePath)
            val buffer = ByteArray(input.available())
            input.read(buffer)
            input.close()
            // An empty file or unset key gives null, while a failed decryption gives an empty
            // array, so callers see two failure shapes.
            if (buffer.isEmpty() || key == null) null else aesFile(buffer, key!!, false)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getPublicKey(keyBuf: ByteArray): PublicKey? {
        return try {
            val x509 = X509EncodedKeySpec(keyBuf)
            // A malformed DER buffer throws here and getPublicKey returns null.
            KeyFactory.getInstance("RSA").generatePublic(x509)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun publicKeyEncrypt(plainBuf: ByteArray, publicKey: PublicKey?): ByteArray {
        if (publicKey == null) return ByteArray(0)
        return try {
            // PKCS#1 v1.5 leaves room for modulus length minus 11 bytes, far above the 32-byte
            // key.
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            cipher.doFinal(plainBuf)
        } catch (e: Exception) {
            e.printStackTrace()
            ByteArray(0)
        }
    }

    private fun byteToHexString(src: ByteArray): String {
        val hexChars = CharArray(src.size * 2)
        for (j in src.indices) {
            // Masking turns signed bytes into 0–255, e.g. -1 becomes 255, giving "FF".
            val v = src[j].toInt() and 0xFF
            hexChars[j * 2] = HEX_ARRAY[v ushr 4]
            hexChars[j * 2 + 1] = HEX_ARRAY[v and 0x0F]
        }
        return String(hexChars)
    }

    private fun aesFile(src: ByteArray, key: ByteArray, isEncrypt: Boolean): ByteArray {
        return try {
            // OFB is a stream mode, so no padding is needed and output length equals input length.
            val cipher = Cipher.getInstance("AES/OFB/NoPadding")
            val keySpec = SecretKeySpec(key, "AES")
            // All-zero 16-byte IV; decryption must use the same IV as encryption for the keystream
            // to match.
            val ivSpec = IvParameterSpec(ByteArray(16))
            cipher.init(if (isEncrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, keySpec, ivSpec)
            val inputStream = ByteArrayInputStream(src)
            val outputStream = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var count: Int
            // Feeds 1024-byte chunks; update may hold back a partial block, which the final
            // doFinal releases.
            while (inputStream.read(buffer).also { count = it } != -1) {
                outputStream.write(cipher.update(buffer, 0, count))
            }
            outputStream.write(cipher.doFinal())
            outputStream.flush()
            inputStream.close()
            outputStream.close()
            outputStream.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            ByteArray(0)
        }
    }
}
