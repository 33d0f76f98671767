// Stand-in for the NKN mobile SDK's TransactionConfig (see Nkn.kt).
package nkn

class TransactionConfig {
    /** The miner fee, a decimal string as the screens show it. */
    var fee: String = "0"
}
