/*
 * Removes a search client from the shared SearchService.clients registry by its id and answers the
 * channel call with a success map, or with the caught exception.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import io.flutter.plugin.common.MethodChannel

/**
 * SearchServiceDisposeClientBody
 * 清理实例
 */
internal suspend fun SearchService.disposeClientBody(clientId: String, result: MethodChannel.Result) {
    try {
        // 移除指定的客户端
        SearchService.clients.remove(clientId)
        
        // The return value of remove is ignored, so the reply is the same whether or not the id
        // was registered.
        val returnMap = hashMapOf<String, Any>(
            "success" to true
        )
        resultSuccess(result, returnMap)
    } catch (e: Exception) {
        resultError(result, e)
    }
}
