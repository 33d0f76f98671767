// Stand-in for the NKN mobile SDK's Wallet (see Nkn.kt): an opened account with its keystore JSON;
// transfers move balance in the stand-in's Ledger.
package nkn

class Wallet internal constructor(private val account: Account, private val keystore: String) {

    fun address(): String = account.walletAddress()

    fun pubKey(): ByteArray = account.pubKey()

    fun seed(): ByteArray = account.seed()

    fun toJSON(): String = keystore

    /** Sends [amount] (plus the config's fee) to [address]; returns the transaction hash. */
    fun transfer(address: String, amount: String, config: TransactionConfig): String =
        Ledger.transfer(address(), address, amount.toBigDecimal(), config.fee.toBigDecimal())
}
