package com.example.oriondating

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the server stand-in, then the app from its launcher as Android would,
 * following each activity it starts; prints each screen's texts and saves a picture of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        println("server: ${StandIn.url}")
        Host.startApp { activity ->
            val name = activity.javaClass.simpleName
            println("== $name: ${Host.texts(activity)}")
            println("   picture: ${Host.screenshot(activity, name).absolutePath}")
        }
    }
}
