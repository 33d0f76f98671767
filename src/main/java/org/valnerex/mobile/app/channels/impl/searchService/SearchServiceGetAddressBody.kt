/*
 * Reads the address property of a SearchClient the caller already looked up and returns it as the
 * channel result, or reports any exception instead.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import io.flutter.plugin.common.MethodChannel

import search.SearchClient

/**
 * SearchServiceGetAddressBody
 * 获取地址
 */
internal suspend fun SearchService.getAddressBody(client: SearchClient, result: MethodChannel.Result) {
    try {
        val address = client.address
        resultSuccess(result, address)
    } catch (e: Exception) {
        resultError(result, e)
    }
}
