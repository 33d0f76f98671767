package org.valnerex.mobile.app.service

import nkn.Account
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.data.entity.DeliveryStatus
import org.valnerex.mobile.app.dchat.DChatMessagingService
import org.valnerex.mobile.app.model.db.DChatDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * One try at connecting the account handed in: opens its chat database (the key from
 * ChatUtils.accountKey), its stores and its client; then tells the bound screens and starts
 * sending and receiving. False (try again) while the client cannot be made.
 */
class ClientConnectAttempt(
    private val accountKey: ByteArray,
    private val service: DChatMessagingService,
    private val account: Account
) : () -> Boolean {

    override fun invoke(): Boolean {
        val accountHash = service.currentAccountHash ?: return true
        service.database = DChatDatabase.getDatabase(service, accountHash, accountKey, scope)
        service.requireMessageStore()
        service.requireContactStore()
        service.requireTopicStore()
        service.requireSubscriptionStore()
        service.requirePermissionStore()
        service.genClient(account) ?: return false
        ChatUtils.accountHash = accountHash
        service.isConnected = true
        service.notifyConnectionState()
        service.connect()
        return true
    }

    companion object {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}

/**
 * After connecting: runs the channel tasks that waited for the client, then pulls the subscribers
 * of every channel the account has joined.
 */
class ConnectTask(private val service: DChatMessagingService) : Runnable {
    override fun run() {
        List(service.waitingForClient.size) { service.waitingForClient.poll() }.forEach { it?.run() }
        val topics = service.topicStore ?: return
        for (topic in topics.all()) {
            service.pullSubscribers(topic.topic())
        }
    }
}

/** After connecting: messages that failed to send are sent again. */
class ResendTask(private val service: DChatMessagingService) : Runnable {
    override fun run() {
        val accountHash = service.currentAccountHash ?: return
        val store = service.messageStore ?: return
        for (record in store.outgoing(accountHash, DeliveryStatus.Failed)) {
            store.updateStatus(record.msgId(), DeliveryStatus.Pending)
        }
    }
}
