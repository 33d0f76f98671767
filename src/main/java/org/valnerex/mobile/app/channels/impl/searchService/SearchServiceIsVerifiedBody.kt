/*
 * Reports the client's isVerified value through the channel result and turns any exception raised
 * while reading it into an error reply.
 */
package org.valnerex.mobile.app.channels.impl.searchService

import io.flutter.plugin.common.MethodChannel

import search.SearchClient

/**
 * SearchServiceIsVerifiedBody
 * 查询是否已验证
 */
internal suspend fun SearchService.isVerifiedBody(client: SearchClient, result: MethodChannel.Result) {
    try {
        val isVerified = client.isVerified
        resultSuccess(result, isVerified)
    } catch (e: Exception) {
        resultError(result, e)
    }
}
