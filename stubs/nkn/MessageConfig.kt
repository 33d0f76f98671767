// Stand-in for the NKN mobile SDK's MessageConfig (see MultiClient.kt).
package nkn

class MessageConfig {
    internal var messageID: ByteArray? = null
        private set
    private var maxHoldingSeconds = 0
    private var noReply = false

    fun setMessageID(id: ByteArray) {
        messageID = id
    }

    fun setMaxHoldingSeconds(seconds: Int) {
        maxHoldingSeconds = seconds
    }

    fun setNoReply(noReply: Boolean) {
        this.noReply = noReply
    }
}
