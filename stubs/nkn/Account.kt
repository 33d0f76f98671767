// Stand-in for the NKN mobile SDK's Account (see Nkn.kt): an Ed25519 key pair from a 32-byte seed.
package nkn

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

class Account(seed: ByteArray) {
    private val key = Ed25519PrivateKeyParameters(seed.also { require(it.size == 32) { "seed must be 32 bytes" } }, 0)
    private val publicKey = key.generatePublicKey().encoded

    fun seed(): ByteArray = key.encoded

    fun pubKey(): ByteArray = publicKey.copyOf()

    /** The wallet address this key owns. */
    fun walletAddress(): String = Addresses.fromPubKey(publicKey)
}
