/*
 * Returns the client's publicKeyHex property to the channel caller unchanged; an exception thrown
 * while reading it is passed to resultError instead.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import io.flutter.plugin.common.MethodChannel

import search.SearchClient

/**
 * SearchServiceGetPublicKeyHexBody
 * 获取公钥
 */
internal suspend fun SearchService.getPublicKeyHexBody(client: SearchClient, result: MethodChannel.Result) {
    try {
        val publicKeyHex = client.publicKeyHex
        resultSuccess(result, publicKeyHex)
    } catch (e: Exception) {
        resultError(result, e)
    }
}
