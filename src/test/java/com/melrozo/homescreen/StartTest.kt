/*
 * Checks that a newly started MainActivity answers on both of its channels: filesDir returns the
 * activity's files directory path, and ownPackage returns the app's own package name.
 */
package com.melrozo.homescreen

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startAnswersOnBothChannels() {
        val activity = start()
        assertEquals(activity.filesDir.absolutePath, call(activity, "truly_home", "filesDir"))
        assertEquals("com.melrozo.homescreen", call(activity, "melrozo/ui", "ownPackage"))
    }
}
