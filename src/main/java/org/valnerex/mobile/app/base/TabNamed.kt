/*
 * Names the implementing class for its tab. Example: "org.a.ChatList$Page" gives "ChatList".
 */
package org.valnerex.mobile.app.base

interface TabNamed {
    fun tabName(): String = tag()

    /** The name of the class that holds this, without its package and nesting. */
    fun tag(): String = javaClass.name.substringAfterLast('.').substringBefore('$')
}
