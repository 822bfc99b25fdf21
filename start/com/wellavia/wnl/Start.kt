/*
 * Launches the app once and prints the screen. It then taps each comma-separated text from the tap
 * system property, skipping blanks, settles three seconds after each tap and prints again. An
 * empty property only prints the first screen.
 */
package com.wellavia.wnl

import com.wellavia.standin.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches the app as the launcher does on a fresh install, under Robolectric (its host
 * here), with its servers played by the stand-in, and prints what the screen shows. -Dtap="同意,..."
 * taps those texts in turn, printing the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = StandInServer.start()
        val activity = Screen.launch(server).get()
        Screen.settle()
        Screen.print(activity)
        for (text in System.getProperty("tap", "").split(',').filter { it.isNotBlank() }) {
            println("> tap $text")
            Screen.tap(activity, text)
            Screen.settle(3000)
            Screen.print(activity)
        }
        server.stop()
    }
}
