/*
 * The start: run by the README's start command (mvn -B test -Dtest=Start -Dapps=... -Dcalls=...),
 * left out of the plain test run. It registers the widgets provider stand-in, installs the apps in
 * -Dapps (package=Label, comma-separated), starts MainActivity, sends each call in -Dcalls
 * ("channel method key=value ...", separated by ";") as the Dart side would and prints each reply,
 * then what the app sent to Dart and the intents it started.
 */
package com.melrozo.homescreen

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        setupWidgetsProvider()
        for (app in System.getProperty("apps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            install(app.substringBefore('='), app.substringAfter('='))
        }
        val activity = start()
        for (line in System.getProperty("calls", "").split(';')) {
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            if (words.size < 2) continue
            val args = Regex("""(\w+)=(.*?)(?=\s+\w+=|$)""").findAll(words.getOrElse(2) { "" })
                .associate { it.groupValues[1] to value(it.groupValues[2]) }
            println("${words[0]} ${words[1]} -> ${call(activity, words[0], words[1], args.ifEmpty { null })}")
        }
        activity.flutterEngine.dartExecutor.binaryMessenger.sentToDart.forEach { println("sent to Dart: $it") }
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed().forEach { println("started: ${it.toUri(0)}") }
    }

    private fun value(text: String): Any =
        when (text) {
            "true" -> true
            "false" -> false
            else -> text.toIntOrNull() ?: text.toLongOrNull() ?: text
        }
}
