// Part of the NKN SDK stand-in (see Nkn.kt): the wallet keystore JSON. The seed is sealed with AES-GCM
// under a PBKDF2 key from the password; PasswordHash lets a wrong password be refused before decrypting.
package nkn

import com.google.gson.Gson
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

internal object Keystore {
    private const val ITERATIONS = 4096

    private class Json(
        val Version: Int = 2,
        val Address: String? = null,
        val PasswordHash: String? = null,
        val Salt: String? = null,
        val IV: String? = null,
        val SeedEncrypted: String? = null
    )

    fun seal(account: Account, password: String): String {
        val salt = Nkn.randomBytes(16)
        val iv = Nkn.randomBytes(12)
        val key = derive(password, salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return Gson().toJson(Json(2, account.walletAddress(), hex(sha256(key)), hex(salt), hex(iv),
            hex(cipher.doFinal(account.seed()))))
    }

    /** The seed inside [json]; throws when the password is wrong or the keystore is not one. */
    fun open(json: String, password: String): ByteArray {
        val ks = Gson().fromJson(json, Json::class.java) ?: throw IllegalArgumentException("not a keystore")
        val salt = unhex(ks.Salt ?: throw IllegalArgumentException("not a keystore"))
        val key = derive(password, salt)
        if (hex(sha256(key)) != ks.PasswordHash) throw SecurityException("wrong password")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, unhex(ks.IV!!)))
        val seed = cipher.doFinal(unhex(ks.SeedEncrypted!!))
        if (Account(seed).walletAddress() != ks.Address) throw IllegalArgumentException("keystore address mismatch")
        return seed
    }

    private fun derive(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
