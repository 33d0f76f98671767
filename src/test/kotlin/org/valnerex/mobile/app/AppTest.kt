package org.valnerex.mobile.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStarts() {
        assertEquals("org.valnerex.mobile.app.x", App.scopedName("x"))
        assertEquals(RuntimeEnvironment.getApplication(), App.instance)
    }
}
