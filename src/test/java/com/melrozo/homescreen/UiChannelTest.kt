/*
 * Tests the ui channel's openedBy method, which names the app that launched MainActivity, and the
 * channel's reply to unknown methods. Each test builds its own activity.
 */
package com.melrozo.homescreen

import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import com.android.internal.content.ReferrerIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// ownPackage is tested in StartTest.
@RunWith(RobolectricTestRunner::class)
class UiChannelTest {
    /**
     * Puts the referrer in the launch intent's EXTRA_REFERRER as a Uri, which Android then reports
     * as the activity's referrer.
     */
    private fun launchedBy(referrer: String): MainActivity =
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra(Intent.EXTRA_REFERRER, Uri.parse(referrer))
        ).setup().get()

    @Test
    fun openedByTakesOnlyAndroidAppReferrers() {
        assertEquals("com.example.caller", call(launchedBy("android-app://com.example.caller"), "melrozo/ui", "openedBy"))
        assertNull(call(launchedBy("https://example.com"), "melrozo/ui", "openedBy"))
    }

    @Test
    fun openedByIsReadAgainOnANewIntent() {
        val activity = start()
        // As Android delivers a new intent: the sender becomes the activity's referrer.
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(activity, ReferrerIntent(Intent(Intent.ACTION_MAIN), "com.example.other"))
        // The answer follows the latest intent rather than the one the activity was created with.
        assertEquals("com.example.other", call(activity, "melrozo/ui", "openedBy"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call(start(), "melrozo/ui", "nothing"))
    }
}
