// Stands in for the native search client (the gomobile `search` package), which cannot be had.
// Each service base URL has an in-process directory; a new client makes its own Ed25519 key pair
// (BouncyCastle), signs its address and registers it there. The answers are computed from the key
// pair and the directory.
package search

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

object Search {
    private val directories = ConcurrentHashMap<String, Directory>()

    /** A client of the search service at [apiBase] (an http or https URL); nullable as in the binding. */
    @JvmStatic
    fun newSearchClient(apiBase: String): SearchClient? {
        val uri = URI(apiBase)
        require((uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()) {
            "apiBase is not an http(s) URL: $apiBase"
        }
        return SearchClient(directories.getOrPut(uri.toString().trimEnd('/')) { Directory() })
    }
}
