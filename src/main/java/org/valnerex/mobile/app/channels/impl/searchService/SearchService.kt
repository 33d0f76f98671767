/*
 * Dispatches each call from the search channel by method name and runs its work in a coroutine on
 * the IO dispatcher. The outcome goes back through the result helpers on mainThread. Clients live
 * in the shared clients map, keyed by clientId, and the calls that name a client look it up before
 * launching. Methods the handler does not know are answered with notImplemented at once.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import search.SearchClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * The search channel's method-call handler: the Flutter host calls it for each call on the channel.
 * The bodies run off the main thread; replies go back on [mainThread] (the host's main thread,
 * Android's by default), as Flutter requires.
 */
class SearchService(
    private val mainThread: CoroutineContext = Dispatchers.Main
) : MethodChannel.MethodCallHandler {

    /**
     * SupervisorJob keeps one failing call from cancelling the others running in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "newSearchClient" -> {
                // A missing apiBase makes !! throw on the caller's thread, before anything is
                // launched; the same holds for the other required arguments.
                val apiBase = call.argument<String>("apiBase")!!
                scope.launch { newSearchClientBody(apiBase, result) }
            }
            "getAddress" -> withClient(call, result) { getAddressBody(it, result) }
            "getPublicKeyHex" -> withClient(call, result) { getPublicKeyHexBody(it, result) }
            "isVerified" -> withClient(call, result) { isVerifiedBody(it, result) }
            "getMyInfo" -> {
                val address = call.argument<String>("address")!!
                // The address is read before the client lookup, so a missing address throws even
                // when the client is unknown.
                withClient(call, result) { getMyInfoBody(it, address, result) }
            }
            "disposeClient" -> {
                val clientId = call.argument<String>("clientId")!!
                // disposeClient does not go through withClient, so an unknown id is not answered
                // with CLIENT_NOT_FOUND here.
                scope.launch { disposeClientBody(clientId, result) }
            }
            else -> result.notImplemented()
        }
    }

    /** Runs [body] with the client the call's clientId names; an unknown id is a channel error. */
    private fun withClient(call: MethodCall, result: MethodChannel.Result, body: suspend (SearchClient) -> Unit) {
        val clientId = call.argument<String>("clientId")!!
        // The lookup happens on the caller's thread at the moment of the call.
        val client = clients[clientId]
        if (client == null) {
            resultError(result, "CLIENT_NOT_FOUND", "No search client for clientId $clientId")
        } else {
            scope.launch { body(client) }
        }
    }

    fun resultSuccess(result: MethodChannel.Result, value: Any?) {
        // Every reply, success or error, is moved onto mainThread before the result is called.
        scope.launch(mainThread) { result.success(value) }
    }

    fun resultError(result: MethodChannel.Result, e: Exception) {
        // The code is the exception's simple class name, such as IllegalStateException, and the
        // message is the exception's own message.
        resultError(result, e.javaClass.simpleName, e.message)
    }

    fun resultError(result: MethodChannel.Result, code: String, message: String?) {
        scope.launch(mainThread) { result.error(code, message, null) }
    }

    companion object {
        /** The live clients, by the clientId newSearchClient returned. */
        val clients: MutableMap<String, SearchClient> = ConcurrentHashMap()
    }
}
