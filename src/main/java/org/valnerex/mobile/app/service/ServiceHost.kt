package org.valnerex.mobile.app.service

/** The start-command keys a messenger service honours, and the message code that registers a client. */
interface ServiceHost {
    fun stopServiceCmd(): String
    fun startForegroundCmd(): String
    fun stopForegroundCmd(): String
    fun serviceId(): Int
}
