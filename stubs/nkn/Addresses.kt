// Part of the NKN SDK stand-in (see Nkn.kt): wallet addresses derived from a public key,
// prefix + RIPEMD160(SHA256(pubkey)) + 4 checksum bytes, in Base58.
package nkn

import java.math.BigInteger
import java.security.MessageDigest
import org.bouncycastle.crypto.digests.RIPEMD160Digest

internal object Addresses {
    private val prefix = byteArrayOf(0x02, 0xb8.toByte(), 0x25)
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun fromPubKey(pubKey: ByteArray): String {
        val sha = MessageDigest.getInstance("SHA-256").digest(pubKey)
        val hash = ByteArray(20).also { RIPEMD160Digest().apply { update(sha, 0, sha.size); doFinal(it, 0) } }
        val body = prefix + hash
        return encode(body + checksum(body))
    }

    fun isValid(address: String): Boolean {
        val bytes = decode(address) ?: return false
        if (bytes.size != prefix.size + 24 || !bytes.copyOfRange(0, prefix.size).contentEquals(prefix)) return false
        val body = bytes.copyOfRange(0, bytes.size - 4)
        return checksum(body).contentEquals(bytes.copyOfRange(bytes.size - 4, bytes.size))
    }

    private fun checksum(body: ByteArray): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        return sha.digest(sha.digest(body)).copyOfRange(0, 4)
    }

    private fun encode(bytes: ByteArray): String {
        var n = BigInteger(1, bytes)
        val sb = StringBuilder()
        val base = BigInteger.valueOf(58)
        while (n.signum() > 0) {
            val qr = n.divideAndRemainder(base)
            sb.append(ALPHABET[qr[1].toInt()])
            n = qr[0]
        }
        bytes.takeWhile { it.toInt() == 0 }.forEach { _ -> sb.append(ALPHABET[0]) }
        return sb.reverse().toString()
    }

    private fun decode(text: String): ByteArray? {
        if (text.isEmpty()) return null
        var n = BigInteger.ZERO
        for (c in text) {
            val digit = ALPHABET.indexOf(c)
            if (digit < 0) return null
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit.toLong()))
        }
        val raw = n.toByteArray().let { if (it.size > 1 && it[0].toInt() == 0) it.copyOfRange(1, it.size) else it }
        val zeros = text.takeWhile { it == ALPHABET[0] }.length
        return ByteArray(zeros) + raw
    }
}
