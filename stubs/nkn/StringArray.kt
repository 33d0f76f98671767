// Stand-in for the NKN mobile SDK's StringArray (see MultiClient.kt).
package nkn

class StringArray internal constructor(internal val elems: List<String>)
