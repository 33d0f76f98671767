/*
 * Reads a byte range of a file. readFully throws EOFException when the file ends before offset
 * plus length, and use closes the file either way.
 */
package org.valnerex.mobile.app.util

import java.io.RandomAccessFile

object FileBytes {
    /** Reads [length] bytes of the file at [path] from [offset]. */
    fun read(path: String, offset: Int, length: Int): ByteArray {
        RandomAccessFile(path, "r").use { file ->
            val bytes = ByteArray(length)
            file.seek(offset.toLong())
            file.readFully(bytes)
            return bytes
        }
    }
}
