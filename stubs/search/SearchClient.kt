// Stands in for the native search client (the gomobile `search` package), which cannot be had:
// a client with its own Ed25519 key pair, registered in its service's directory (see Search.kt).
package search

import com.google.gson.Gson
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.util.encoders.Hex
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class SearchClient internal constructor(private val directory: Directory) {
    private val publicKey: ByteArray

    /** The address: the first 20 bytes of the public key's SHA-256, in hex. */
    val address: String

    init {
        val generator = Ed25519KeyPairGenerator()
        generator.init(Ed25519KeyGenerationParameters(SecureRandom()))
        val pair = generator.generateKeyPair()
        publicKey = (pair.public as Ed25519PublicKeyParameters).encoded
        address = addressOf(publicKey)
        val signer = Ed25519Signer()
        signer.init(true, pair.private as Ed25519PrivateKeyParameters)
        val message = address.toByteArray()
        signer.update(message, 0, message.size)
        directory.register(address, publicKey, signer.generateSignature())
    }

    val publicKeyHex: String
        get() = Hex.toHexString(publicKey)

    /** Whether the directory holds this client's address with a valid signature by its key. */
    val isVerified: Boolean
        get() = directory.verified(address)

    /** The directory's entry for [address], as JSON. */
    fun getMyInfo(address: String): String {
        val entry = directory.entries[address] ?: throw NoSuchElementException("No entry for address $address")
        return Gson().toJson(
            mapOf(
                "address" to address,
                "publicKey" to Hex.toHexString(entry.publicKey),
                "verified" to directory.verified(address)
            )
        )
    }
}

internal fun addressOf(publicKey: ByteArray): String =
    Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(publicKey).copyOf(20))

/** One search service's directory: address → the public key and the signature it registered with. */
internal class Directory {
    class Entry(val publicKey: ByteArray, val signature: ByteArray)

    val entries = ConcurrentHashMap<String, Entry>()

    fun register(address: String, publicKey: ByteArray, signature: ByteArray) {
        entries[address] = Entry(publicKey, signature)
    }

    /** The entry's key hashes to the address and its signature over the address checks out. */
    fun verified(address: String): Boolean {
        val entry = entries[address] ?: return false
        if (addressOf(entry.publicKey) != address) return false
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(entry.publicKey, 0))
        val message = address.toByteArray()
        verifier.update(message, 0, message.size)
        return verifier.verifySignature(entry.signature)
    }
}
