// Stand-in for the NKN mobile SDK's network client (package nkn, gomobile bindings): the real
// MultiClient talks to NKN nodes; this one delivers through an in-process relay keyed by address.
// sendText puts a Message in each destination's queue, publishText in the queue of each subscriber of
// the topic, subscribe records a subscriber (identifier.pubkey) with its meta, getSubscribers reads
// them. A message for an address with no open client is held until one opens. Subscriptions are kept
// without chain transactions: no fee is charged and they do not expire.
package nkn

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class MultiClient internal constructor(account: Account, identifier: String?) {

    private val pubKey: String = account.pubKey().joinToString("") { "%02x".format(it) }

    /** identifier.pubkey, or the public key in hex when there is no identifier. */
    val address: String = if (identifier.isNullOrEmpty()) pubKey else "$identifier.$pubKey"

    val onMessage = OnMessage(address)

    init {
        Relay.open(this)
    }

    fun sendText(dests: StringArray, text: String, config: MessageConfig?) {
        checkOpen()
        val id = config?.messageID ?: Nkn.randomBytes(8)
        for (dest in dests.elems) {
            Relay.deliver(dest, Message(address, text.toByteArray(Charsets.UTF_8), id))
        }
    }

    fun publishText(topic: String, text: String, config: MessageConfig?) {
        checkOpen()
        sendText(StringArray(Relay.subscribers(topic).keys.toList()), text, config)
    }

    /** Subscribes identifier.pubkey to [topic] with [meta]; returns the (stand-in) transaction hash. */
    fun subscribe(identifier: String, topic: String, duration: Long, meta: String, config: TransactionConfig?): String {
        checkOpen()
        val key = if (identifier.isEmpty()) pubKey else "$identifier.$pubKey"
        Relay.subscribers(topic)[key] = meta
        return Nkn.randomBytes(32).joinToString("") { "%02x".format(it) }
    }

    /** The subscribers of [topic] in address order, [offset] and [limit] applied; meta only when asked. */
    fun getSubscribers(topic: String, offset: Long, limit: Long, meta: Boolean, txPool: Boolean): Subscribers {
        // txPool is ignored: subscriptions take effect at once here, while the real SDK can also
        // list pending ones from the transaction pool.
        checkOpen()
        val page = Relay.subscribers(topic).toSortedMap().entries.drop(offset.toInt()).take(limit.toInt())
        return Subscribers(StringMap(page.associate { it.key to if (meta) it.value else "" }))
    }

    fun close() {
        onMessage.close()
        Relay.close(this)
    }

    private fun checkOpen() {
        if (onMessage.closed) throw IllegalStateException("client closed")
    }
}

/** The messages that reached a client, read one at a time. */
class OnMessage internal constructor(private val address: String) {
    private val queue = LinkedBlockingQueue<Message>()
    @Volatile internal var closed = false

    /** The next message, or null when none came within [timeoutMillis] or the client closed. */
    fun nextWithTimeout(timeoutMillis: Int): Message? {
        if (closed) return null
        val message = queue.poll(timeoutMillis.toLong(), TimeUnit.MILLISECONDS) ?: return null
        if (closed) {
            Relay.deliver(address, message)
            return null
        }
        return message
    }

    internal fun put(message: Message) = queue.put(message)

    internal fun close() {
        closed = true
        generateSequence { queue.poll() }.toList().forEach { Relay.deliver(address, it) }
    }
}

class Message internal constructor(val src: String, val data: ByteArray, val messageID: ByteArray)

class Subscribers internal constructor(val subscribers: StringMap)

/** Subscriber address to meta. */
class StringMap internal constructor(private val map: Map<String, String>) {
    fun len(): Long = map.size.toLong()

    /** Visits each entry until [visit] returns false. */
    fun range(visit: (String, String) -> Boolean) {
        for ((key, value) in map) {
            if (!visit(key, value)) return
        }
    }
}

private object Relay {
    private val clients = ConcurrentHashMap<String, MultiClient>()
    private val held = ConcurrentHashMap<String, MutableList<Message>>()
    private val topics = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()

    @Synchronized fun open(client: MultiClient) {
        clients[client.address]?.close()
        clients[client.address] = client
        held.remove(client.address)?.forEach { client.onMessage.put(it) }
    }

    @Synchronized fun close(client: MultiClient) {
        clients.remove(client.address, client)
    }

    @Synchronized fun deliver(address: String, message: Message) {
        val client = clients[address]
        if (client != null && !client.onMessage.closed) {
            client.onMessage.put(message)
        } else {
            held.getOrPut(address) { mutableListOf() }.add(message)
        }
    }

    fun subscribers(topic: String): ConcurrentHashMap<String, String> = topics.getOrPut(topic) { ConcurrentHashMap() }
}
