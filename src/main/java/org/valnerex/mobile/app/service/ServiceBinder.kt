package org.valnerex.mobile.app.service

import android.app.Service
import android.content.Context
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Messenger

/** How screens start, bind and register with a messenger service (its companion implements it). */
interface ServiceBinder : ServiceHost {
    fun <S : Service> startService(context: Context, serviceClass: Class<S>)
    fun <S : Service> bindService(context: Context, connection: ServiceConnection, serviceClass: Class<S>)
    fun unbindService(context: Context, connection: ServiceConnection)
    fun messenger(binder: IBinder): Messenger

    /** Registers [handler] to receive the service's broadcasts; false when the service is gone. */
    fun registerClient(messenger: Messenger, handler: Handler): Boolean
}
