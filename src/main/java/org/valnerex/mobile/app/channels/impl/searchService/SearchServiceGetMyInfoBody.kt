/*
 * Asks the given SearchClient for the info tied to the supplied address and returns that value
 * over the channel, or the caught exception if the call fails.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import io.flutter.plugin.common.MethodChannel

import search.SearchClient

/**
 * SearchServiceGetMyInfoBody
 * 获取我的信息
 */
internal suspend fun SearchService.getMyInfoBody(
    client: SearchClient,
    address: String,
    result: MethodChannel.Result
) {
    try {
        val myInfo = client.getMyInfo(address)
        resultSuccess(result, myInfo)
    } catch (e: Exception) {
        resultError(result, e)
    }
}
