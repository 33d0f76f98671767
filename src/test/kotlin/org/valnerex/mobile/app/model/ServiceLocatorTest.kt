package org.valnerex.mobile.app.model

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceLocatorTest {
    class First : ViewModel()
    class Second : ViewModel()

    // ContactDetailActy asks for two view-model classes under one key (the chat id): each must
    // keep its own instance instead of replacing the other in the activity's store.
    @Test
    fun oneKeyServesEachClassItsOwnViewModel() {
        val acty = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val first = ServiceLocator.obtain(acty, First::class.java, acty, "chat", true)
        val second = ServiceLocator.obtain(acty, Second::class.java, acty, "chat", true)
        assertSame(first, ServiceLocator.obtain(acty, First::class.java, acty, "chat", true))
        assertSame(second, ServiceLocator.obtain(acty, Second::class.java, acty, "chat", true))
        assertNotSame(first, ServiceLocator.obtain(acty, First::class.java, acty, "other", true))
    }
}
