/*
 * Picks the ViewModelStoreOwner that scopes a view-model and builds a ViewModelProvider over it.
 */
package org.valnerex.mobile.app.model

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/** Hands the screens their view-models. */
object ServiceLocator {

    /**
     * A shared view-model lives as long as the activity (its fragments get the same one); one not
     * shared lives as long as the owner. The key tells apart view-models of one class.
     */
    fun <T : ViewModel> obtain(activity: FragmentActivity, cls: Class<T>, owner: LifecycleOwner, key: String?, shared: Boolean = true): T {
        // An unshared request whose owner is not a ViewModelStoreOwner still falls back to the
        // activity's store.
        val storeOwner: ViewModelStoreOwner = if (!shared && owner is ViewModelStoreOwner) owner else activity
        val provider = provider(storeOwner)
        // A request for TabViewModel with key "2" is stored as
        // "org.valnerex.mobile.app.model.TabViewModel:2", apart from the unkeyed one.
        return if (key == null) provider.get(cls) else provider.get(cls.name + ":" + key, cls)
    }

    fun provider(owner: ViewModelStoreOwner): ViewModelProvider = ViewModelProvider(owner)
}
