// Stand-in for the NKN mobile SDK (gomobile package `nkn`): its chain and network cannot be had here.
// Accounts are Ed25519 keys from a 32-byte seed (BouncyCastle), addresses are derived from the public key,
// wallets keep a password-encrypted keystore JSON, and Ledger holds the balances that transfers move.
package nkn

import java.security.SecureRandom

object Nkn {
    private val random = SecureRandom()

    @JvmStatic
    fun newAccount(seed: ByteArray): Account = Account(seed)

    @JvmStatic
    fun randomBytes(n: Long): ByteArray = ByteArray(n.toInt()).also { random.nextBytes(it) }

    /** A new wallet for [account], its keystore sealed with [password]. */
    @JvmStatic
    fun newWallet(account: Account, password: String): Wallet = Wallet(account, Keystore.seal(account, password))

    /** Opens a keystore JSON; a wrong password or a damaged keystore throws. */
    @JvmStatic
    fun walletFromJSON(json: String, password: String): Wallet = Wallet(Account(Keystore.open(json, password)), json)

    /** True when [address] is a wallet address with a good checksum. */
    @JvmStatic
    fun verifyAddress(address: String): Boolean = Addresses.isValid(address)

    /** The wallet address of a public key. */
    @JvmStatic
    fun pubKeyToWalletAddr(pubKey: ByteArray): String = Addresses.fromPubKey(pubKey)

    /** A client of the in-process relay (see MultiClient.kt); [numSubClients] and [originalClient] change nothing there. */
    @JvmStatic
    fun newMultiClient(account: Account, identifier: String?, numSubClients: Long, originalClient: Boolean,
                       config: ClientConfig): MultiClient = MultiClient(account, identifier)

    /** The whitespace-separated words of [s]. */
    @JvmStatic
    fun newStringArrayFromString(s: String): StringArray = StringArray(s.split(Regex("\\s+")).filter { it.isNotEmpty() })
}
