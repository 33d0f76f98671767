/*
 * Runs the search handler outside an app. runBlocking's own dispatcher is passed as the reply
 * thread, so a reply posted there runs while the call that asked for it waits. The run creates a
 * client and asks for its address, key, verification and info. It then disposes the client and
 * asks for the address again, printing every reply.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.ContinuationInterceptor

/**
 * Does the Flutter host's part for the search channel: its main thread calls the handler and waits
 * for each reply, which the handler delivers back on that thread.
 */
object SearchChannelExample {

    @JvmStatic
    fun main(args: Array<String>) = runBlocking<Unit> {
        // The runBlocking thread's dispatcher becomes the handler's reply context.
        val handler = SearchService(coroutineContext[ContinuationInterceptor]!!)

        suspend fun call(method: String, arguments: Map<String, Any?>): Any? {
            val reply = CompletableDeferred<Any?>()
            // Each reply kind, error and notImplemented included, completes the deferred, so await
            // returns whichever kind the handler sends.
            handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply.complete(result)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply.complete("error $errorCode: $errorMessage")
                }

                override fun notImplemented() {
                    reply.complete("not implemented")
                }
            })
            // Suspending here frees the runBlocking thread, which is where the handler posts the
            // reply.
            val answer = reply.await()
            println("$method $arguments -> $answer")
            return answer
        }

        val created = call("newSearchClient", mapOf("apiBase" to "https://search.example.org/api"))
        // Unless the reply is a map carrying clientId, the run stops after the first call.
        val clientId = (created as? Map<*, *>)?.get("clientId") ?: return@runBlocking
        val address = call("getAddress", mapOf("clientId" to clientId))
        call("getPublicKeyHex", mapOf("clientId" to clientId))
        call("isVerified", mapOf("clientId" to clientId))
        call("getMyInfo", mapOf("clientId" to clientId, "address" to address))
        call("disposeClient", mapOf("clientId" to clientId))
        // Asks again with the same id after disposeClient; the printed line shows the handler's
        // answer for it.
        call("getAddress", mapOf("clientId" to clientId))
    }
}
