package com.obsatec.reactgrab

import com.obsatec.reactgrab.host.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun splashGivesWayToTermsThenMainScreen() {
        val activity = Phone.launch().get()
        assertNotNull(Phone.find(activity, "Copyright Sample Studio \u00a9 2026"))
        // Idling 3200 ms carries the test past the splash.
        Phone.idle(3200)
        Phone.tap(activity, "I Agree")
        assertEquals("2", Settings.prefs.getString("terms_version", null))
        assertNotNull(Phone.find(activity, "Downloaded clips"))
        assertTrue(Phone.texts(activity).toString(), Phone.find(activity, "Download") != null)
    }

    @Test
    fun secondLaunchSkipsTheTerms() {
        // commit() writes synchronously, so the version is in prefs before the activity reads it.
        Settings.prefs.edit().putString("terms_version", "2").commit()
        val activity = Phone.launch().get()
        assertNotNull(Phone.find(activity, "Copyright Sample Studio \u00a9 2026"))
        Phone.idle(3200)
        assertNull(Phone.find(activity, "I Agree"))
        assertNotNull(Phone.find(activity, "Downloaded clips"))
    }

    @Test
    fun exitFinishesTheActivity() {
        val activity = Phone.launch().get()
        Phone.idle(3200)
        Phone.tap(activity, "Exit")
        assertTrue(activity.isFinishing)
        assertNull(Settings.prefs.getString("terms_version", null))
    }

    @Test
    fun splashWaitsForTheEngineButNoLongerThanItsLimit() {
        Phone.boot()
        Engine.state.value = Engine.State.Starting
        val waiting = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // While the engine is still Starting, the splash is up after 2 s, and within 300 ms of
        // Ready the terms screen appears.
        Phone.idle(2000)
        assertNotNull(Phone.find(waiting, "Copyright Sample Studio \u00a9 2026"))
        Engine.state.value = Engine.State.Ready("1")
        Phone.idle(300)
        assertNotNull(Phone.find(waiting, "I Agree"))
        Engine.state.value = Engine.State.Starting
        // An activity whose engine stays in Starting shows the terms anyway after 3.3 s, so the
        // splash limit is no longer than that.
        val limited = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.idle(3300)
        assertNotNull(Phone.find(limited, "I Agree"))
    }
}
