package org.valnerex.mobile.app.service

import android.os.SystemClock
import android.util.Log
import nkn.MultiClient
import nkn.TransactionConfig
import org.json.JSONArray
import org.json.JSONObject
import org.valnerex.mobile.app.chat.ChatUtils
import org.valnerex.mobile.app.data.StandardMessage
import org.valnerex.mobile.app.data.entity.ContentType
import org.valnerex.mobile.app.data.entity.TopicState
import org.valnerex.mobile.app.data.PermissionStore
import org.valnerex.mobile.app.data.SubscriptionStore
import org.valnerex.mobile.app.data.TopicStore
import org.valnerex.mobile.app.dchat.DChatMessagingService
import org.valnerex.mobile.app.model.db.BlackList
import org.valnerex.mobile.app.model.db.Subscriber
import org.valnerex.mobile.app.model.db.Topic
import org.valnerex.mobile.app.util.JsonCodec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Pulls a channel's subscribers and tells the screens the count (what = 11). Without [force], a
 * channel pulled within the last minute is not pulled again: its kept count is reported. While no
 * client is connected, nothing is pulled or recorded: it waits for the client.
 */
class PullSubscribersTask(
    private val service: DChatMessagingService,
    private val topicName: String,
    private val force: Boolean
) : Runnable {
    override fun run() {
        if (service.multiClient == null) {
            service.waitingForClient.add(this)
            return
        }
        val now = SystemClock.elapsedRealtime()
        val last = lastPulled[topicName]
        val count = if (!force && last != null && now - last < 60_000) {
            service.subscriptionStore?.subscriberCount(topicName) ?: 0
        } else {
            lastPulled[topicName] = now
            service.pullTopicSubscribers(topicName, PermissionMetaSender.PAGE_KEY, true)
        }
        service.broadcast(service.topicCountMessage(topicName, count, true))
    }

    companion object {
        private val lastPulled = ConcurrentHashMap<String, Long>()
    }
}

/**
 * Joins a channel (what = 14): subscribes the account to its topic, keeps the topic as joined, pulls
 * its subscribers and tells them with an "event.subscribe" message (its content the topic), then
 * sends again the messages that failed. A topic already kept is left as it is; while no client is
 * connected, it waits for the client.
 */
class JoinTopicTask(private val service: DChatMessagingService, private val topicName: String) : Runnable {
    override fun run() {
        val client = service.multiClient
        val topics = service.topicStore
        if (client == null || topics == null) {
            service.waitingForClient.add(this)
            return
        }
        if (topics.all().any { it.topic() == topicName }) return
        try {
            client.subscribe("", ChatUtils.subscriptionTopicName(topicName), PermissionMetaSender.DURATION, "", TransactionConfig())
        } catch (e: Exception) {
            Log.e(service.logTag(), "joinTopic", e)
            return
        }
        topics.insert(Topic(0L, topicName, 0, null, TopicState.JOINED.code(), System.currentTimeMillis(), -1))
        PullSubscribersTask(service, topicName, true).run()
        val notice = StandardMessage(UUID.randomUUID().toString(), ContentType.eventSubscribe().value(), topicName,
            topicName, System.currentTimeMillis())
        service.msgSendHandler.post(ResendTask(service))
        service.msgSendHandler.post(SendChatMessageTask(service, topicName, JsonCodec.toJson(notice)))
    }
}

/**
 * Reads a channel's subscribers from the network into the subscription store. A private
 * channel's members are the accepted entries of its owner's permission pages (subscriptions of
 * the owner named "__<page>__.<pageKey>" whose meta is the page, see PermissionMetaBuilder).
 */
object SubscriberPuller {
    private const val LIMIT = 1000L

    fun pullPublicTopic(client: MultiClient, topic: String, subscribeTopic: String, pageKey: String,
                        subs: SubscriptionStore, topics: TopicStore, service: DChatMessagingService): Int {
        forEachSubscriber(client, subscribeTopic, false) { address, _ ->
            if (!address.contains(".$pageKey.")) {
                subs.save(topic, address, -1, false)
            }
        }
        return subs.subscriberCount(topic)
    }

    fun pullPrivateTopic(client: MultiClient, topic: String, subscribeTopic: String, owner: String, isOwner: Boolean,
                         pageKey: String, subs: SubscriptionStore, perms: PermissionStore, topics: TopicStore,
                         service: DChatMessagingService): Int {
        val accepted = HashSet<String>()
        val subscribed = ArrayList<String>()
        forEachSubscriber(client, subscribeTopic, true) { address, meta ->
            val page = pageOf(address, pageKey, owner)
            if (page != null && meta.isNotBlank()) {
                val json = JSONObject(meta)
                addresses(json.optJSONArray("accept")).forEach { subs.save(topic, it, page, true); accepted.add(it) }
                if (isOwner) {
                    addresses(json.optJSONArray("reject")).forEach { perms.save(topic, it, page, true) }
                }
            } else if (page == null && !address.contains(".$pageKey.")) {
                subscribed.add(address)
            }
        }
        // the owner keeps its topic's subscribers that no uploaded page holds as pending, to be uploaded
        if (isOwner) {
            subscribed.filter { it !in accepted }.forEach { subs.save(topic, it, -1, false) }
        }
        return subs.subscriberCount(topic)
    }

    private fun forEachSubscriber(client: MultiClient, topic: String, meta: Boolean, visit: (String, String) -> Unit) {
        var offset = 0L
        while (true) {
            val page = client.getSubscribers(topic, offset, LIMIT, meta, true).subscribers
            page.range { address, value ->
                visit(address, value)
                true
            }
            if (page.len() < LIMIT) return
            offset += LIMIT
        }
    }

    /** The page number of a permission-page subscription "__<page>__.<pageKey>.<owner>", else null. */
    private fun pageOf(address: String, pageKey: String, owner: String): Int? {
        val suffix = "__.$pageKey.$owner"
        if (!address.startsWith("__") || !address.endsWith(suffix)) return null
        return address.substring(2, address.length - suffix.length).toIntOrNull()
    }

    private fun addresses(entries: JSONArray?): List<String> = (0 until (entries?.length() ?: 0)).mapNotNull {
        val entry = entries!!.getJSONObject(it)
        entry.optString("addr").ifEmpty { entry.optString("pubkey") }.ifEmpty { null }
    }
}

/**
 * Builds one permission page: {"accept": [...], "reject": [...]}, each entry {"pubkey": key} for
 * a bare public key or {"addr": address} for an address with an identifier; null when both lists are empty.
 */
class PermissionMetaBuilder(
    private val accept: String,
    private val pubkey: String,
    private val addr: String,
    private val reject: String,
    private val service: DChatMessagingService
) : (List<Subscriber>, List<BlackList>) -> JSONObject? {

    override fun invoke(subscribers: List<Subscriber>, permissions: List<BlackList>): JSONObject? {
        if (subscribers.isEmpty() && permissions.isEmpty()) return null
        return JSONObject()
            .put(accept, JSONArray(subscribers.map { entry(it.address()) }))
            .put(reject, JSONArray(permissions.map { entry(it.address()) }))
    }

    private fun entry(address: String): JSONObject =
        JSONObject().put(if (address.contains('.')) addr else pubkey, address)
}

/** Uploads a private channel's permission pages: each page is a subscription of the owner with the page as its meta. */
class PermissionMetaSender(
    private val minerFee: Float,
    private val client: MultiClient,
    private val topic: String,
    private val subs: SubscriptionStore,
    private val perms: PermissionStore,
    private val service: DChatMessagingService
) {
    /** Uploads [json] as page [page], then marks that page's entries uploaded. */
    fun upload(page: Int, json: String) {
        val config = TransactionConfig().apply { fee = minerFee.toString() }
        client.subscribe("__${page}__.$PAGE_KEY", ChatUtils.subscriptionTopicName(topic), DURATION, json, config)
        subs.subscribers(topic).filter { it.page() == page && !it.isUploaded() }
            .forEach { subs.markUploaded(topic, it.address(), page) }
        perms.permissions(topic).filter { it.page() == page && !it.isUploaded() }
            .forEach { perms.markUploaded(topic, it.address(), page) }
    }

    companion object {
        const val PAGE_KEY = "__permission__"
        const val DURATION = 400000L
    }
}
