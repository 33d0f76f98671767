/*
 * Tests the search service's channel handler as the host would call it, building a MethodCall from
 * the method name and argument pairs. The test then waits for the single reply. Each reply is
 * folded into one value: success gives the result, an error gives "error" plus its code, and
 * notImplemented gives its own name. Every reply must arrive on the main thread.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import android.os.Looper.getMainLooper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchServiceTest {
    private val service = SearchService()

    /** Calls the handler as the host does and waits for the reply, which must come on the main thread. */
    private fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        var reply: Any? = null
        var answered = false
        // answer asserts the main thread and records the value; the loop below idles the main
        // looper until it runs or five seconds pass.
        service.onMethodCall(MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            fun answer(value: Any?) {
                assertEquals(getMainLooper().thread, Thread.currentThread())
                reply = value
                answered = true
            }

            override fun success(result: Any?) = answer(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode")
            override fun notImplemented() = answer("notImplemented")
        })
        val end = System.currentTimeMillis() + 5000
        while (!answered && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no reply to $method", answered)
        return reply
    }

    @Test
    fun clientLifecycle() {
        val clientId = (call("newSearchClient", "apiBase" to "https://search.example.org") as Map<*, *>)["clientId"]
        val address = call("getAddress", "clientId" to clientId) as String
        val publicKeyHex = call("getPublicKeyHex", "clientId" to clientId) as String
        assertEquals(true, call("isVerified", "clientId" to clientId))
        val info = call("getMyInfo", "clientId" to clientId, "address" to address) as String
        assertTrue(info, info.contains(address) && info.contains(publicKeyHex))

        // Disposing succeeds, later calls on that id fail with CLIENT_NOT_FOUND, and disposing
        // again still succeeds.
        assertEquals(mapOf("success" to true), call("disposeClient", "clientId" to clientId))
        assertEquals("error CLIENT_NOT_FOUND", call("getAddress", "clientId" to clientId))
        assertEquals(mapOf("success" to true), call("disposeClient", "clientId" to clientId))
    }

    @Test
    fun failuresAreReportedOnTheChannel() {
        assertEquals("notImplemented", call("search", "query" to "x"))
        // An apiBase without an http scheme is refused; the error code is the exception's class
        // name, as it is for the unknown address below.
        assertEquals("error IllegalArgumentException", call("newSearchClient", "apiBase" to "ftp://search.example.org"))
        val clientId = (call("newSearchClient", "apiBase" to "https://search.example.org") as Map<*, *>)["clientId"]
        assertEquals("error NoSuchElementException", call("getMyInfo", "clientId" to clientId, "address" to "unknown"))
    }
}
