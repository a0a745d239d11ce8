package com.evlelio.developer.northjerseylatestnews

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.alravik.android.commonfrontend.R
import gup.GupServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

val app: Context get() = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, while background work goes on. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}

/** The GUP stand-in, on the port of the app's gup_host setting. */
fun gupServer(): GupServer = GupServer.start(app.getString(R.string.gup_host).substringAfter(':').toInt())

/**
 * The browser: opens the page that the app asked for, posts its form and gives back the
 * redirect to the app's scheme.
 */
fun browse(email: String, password: String): String {
    val view: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    check(view.action == Intent.ACTION_VIEW)
    val page = URL(view.dataString)
    check((page.openConnection() as HttpURLConnection).responseCode == 200)
    val form = (page.openConnection() as HttpURLConnection).apply {
        instanceFollowRedirects = false
        requestMethod = "POST"
        doOutput = true
    }
    val redirect = Uri.parse(view.dataString).getQueryParameter("redirect")
    form.outputStream.use { out ->
        out.write(listOf("redirect" to redirect, "email" to email, "password" to password)
            .joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
    }
    check(form.responseCode == 302)
    return form.getHeaderField("Location")
}
