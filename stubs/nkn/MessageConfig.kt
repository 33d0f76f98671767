// Stand-in for the NKN mobile SDK's MessageConfig (see MultiClient.kt). The relay holds every message
// until its client opens and sends no replies, so only the message id is kept.
package nkn

class MessageConfig {
    internal var messageID: ByteArray? = null
        private set

    fun setMessageID(id: ByteArray) {
        messageID = id
    }

    /**
     * Ignored here: held messages never lapse.
     */
    fun setMaxHoldingSeconds(seconds: Int) {
    }

    fun setNoReply(noReply: Boolean) {
    }
}
