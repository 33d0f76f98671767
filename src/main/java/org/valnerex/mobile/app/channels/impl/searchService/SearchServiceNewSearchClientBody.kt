/*
 * Builds a native search client for the given apiBase, stores it in the shared
 * SearchService.clients map under a new random UUID, and replies with that id, which
 * disposeClientBody later uses to remove it.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import io.flutter.plugin.common.MethodChannel

import java.util.UUID

import search.Search

/**
 * SearchServiceNewSearchClientBody
 * 创建原生搜索客户端，用 clientId（UUID）区分不同实例。
 */
internal suspend fun SearchService.newSearchClientBody(apiBase: String, result: MethodChannel.Result) {
    try {
        // 创建搜索客户端
        val client = Search.newSearchClient(apiBase)
        // A null client becomes a CREATE_CLIENT_FAILED error, and nothing is stored.
        if (client != null) {
            // 生成唯一标识符
            val clientId = UUID.randomUUID().toString()
            // 保存客户端实例
            SearchService.clients[clientId] = client
            
            val returnMap = hashMapOf<String, Any>(
                "clientId" to clientId
            )
            resultSuccess(result, returnMap)
        } else {
            resultError(result, "CREATE_CLIENT_FAILED", "Failed to create search client")
        }
    } catch (e: Exception) {
        resultError(result, e)
    }
}
