/*
 * Runs LocalActivity under Robolectric with native graphics against the local GUP server. It
 * prints the title and each navigation row with its locked and checked marks, then draws the decor
 * view into target/screen.png. main runs the class through JUnitCore, so it can be started outside
 * a test runner.
 */
package com.evlelio.developer.northjerseylatestnews

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ListView
import android.widget.TextView
import com.alravik.android.commonfrontend.R
import com.evlelio.developer.northjerseylatestnews.ui.activity.LocalActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start: runs the app as a phone would, with the GUP stand-in on this machine, prints
 * LocalActivity's screen and saves a screenshot as target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        gupServer()
        val activity = Robolectric.buildActivity(LocalActivity::class.java).setup().get()
        // Runs pending main-looper work once before the views are read.
        awaitMain { true }
        println("Title: ${activity.title}")
        listOf(R.id.viewGroupSections, R.id.listViewModule).forEach { list ->
            val rows = activity.requireViewById<ListView>(list)
            // childCount counts only laid-out rows, so only those are printed. isItemChecked takes
            // adapter positions, hence adding firstVisiblePosition.
            for (i in 0 until rows.childCount) {
                val row = rows.getChildAt(i)
                val label = row.requireViewById<TextView>(if (list == R.id.viewGroupSections) R.id.gcfe__textViewNavSection else R.id.nav_feature_textview)
                val lock = if (row.requireViewById<android.view.View>(R.id.imageViewIconContentLocked).visibility == android.view.View.VISIBLE) " [locked]" else ""
                val checked = if (rows.isItemChecked(rows.firstVisiblePosition + i)) " [checked]" else ""
                println((if (list == R.id.viewGroupSections) "Section: " else "  Module: ") + label.text + lock + checked)
            }
        }
        val decor = activity.window.decorView
        // The bitmap takes the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Exit code 0 only when every test passed, so a script can check the result.
            exitProcess(if (JUnitCore.runClasses(AppStart::class.java).wasSuccessful()) 0 else 1)
        }
    }
}
