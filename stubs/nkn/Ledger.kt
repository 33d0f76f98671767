// Part of the NKN SDK stand-in (see Nkn.kt): the chain's balances per address. A transfer takes amount
// plus fee from the sender and gives the amount to the receiver; one over the balance is refused.
package nkn

import java.math.BigDecimal
import java.security.MessageDigest

object Ledger {
    private val balances = HashMap<String, BigDecimal>()

    @JvmStatic
    @Synchronized
    fun balanceOf(address: String): BigDecimal = balances[address] ?: BigDecimal.ZERO

    /** Adds [amount] to [address] (what mining or a faucet would do). */
    @JvmStatic
    @Synchronized
    fun credit(address: String, amount: BigDecimal) {
        balances[address] = balanceOf(address) + amount
    }

    /**
     * Balances change at once and nothing is signed, whereas the real chain moves funds only when
     * a block includes the transaction.
     */
    @Synchronized
    internal fun transfer(from: String, to: String, amount: BigDecimal, fee: BigDecimal): String {
        if (!Addresses.isValid(to)) throw IllegalArgumentException("invalid address")
        if (amount.signum() <= 0 || fee.signum() < 0) throw IllegalArgumentException("invalid amount")
        val total = amount + fee
        if (total > balanceOf(from)) throw IllegalStateException("not enough balance")
        balances[from] = balanceOf(from) - total
        balances[to] = balanceOf(to) + amount
        val tx = "$from>$to:$amount:$fee:${System.nanoTime()}".toByteArray()
        return Keystore.hex(MessageDigest.getInstance("SHA-256").digest(tx))
    }
}
