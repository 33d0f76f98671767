package org.valnerex.mobile.app.util

/** Marks a class that JsonCodec reads or writes by its property names. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class JsonModel
