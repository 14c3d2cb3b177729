/*
 * Drives the real app screens under Robolectric from a text script. drive() stores the server,
 * grants the permission and bonds the devices before it launches the launcher activity, then runs
 * each command and settles the looper after it. A hand-kept stack of ActivityControllers plays the
 * back stack: start() pushes onto it or clears it, top() pops finished activities, and settle()
 * forwards each activity or service start the app asks for. Views are found by resource entry name
 * or visible text across the top activity and the showing dialog, and dump and shot walk the same
 * roots.
 */
package com.dalledor.apps.iform.core

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import java.io.File
import java.time.Duration

/**
 * Starts the stand-in server and the app at its launcher, as a person would, then runs a script.
 * Not a unit test (Surefire's *Test includes skip it); run it with ./run-app.sh 'SCRIPT'.
 * Commands (';'-separated): type ID TEXT | click ID | tap TEXT | nav (toolbar icon) | back |
 * idle MS | dump (views and texts) | shot [FILE.png] (window and its dialog)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppDriver {
    /**
     * Activities started so far, oldest first; once top() has removed the finished ones, the last
     * entry is the one that commands act on.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Numbers the default screenshot names, so each bare shot writes the next of shot-1.png,
     * shot-2.png under target/app.
     */
    private var shots = 0
    private var lastToast: CharSequence? = null

    @Test
    fun drive() {
        val app = RuntimeEnvironment.getApplication()
        val server = StubServer.start()
        println("stand-in server: https://$server (users alice/secret1, bob/secret2 locked)")
        // StubServer.start() returns the host the app should call; it is stored as serverName
        // before launch, so the first screen already points at it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverName", server).apply()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        pairDevices()
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // With no script property, or a blank one, the run dumps the first screen and takes one
        // screenshot.
        val script = System.getProperty("script")?.takeIf { it.isNotBlank() } ?: "dump; shot"
        for (cmd in script.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $cmd")
            // limit = 3 keeps the rest of the line together, so 'type et_title Site A north' sets
            // the text 'Site A north'.
            val words = cmd.split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "dump" -> roots().forEach { dump(it, "") }
                "shot" -> shot(File(words.getOrNull(1) ?: "target/app/shot-${++shots}.png"))
                "type" -> (find(words[1]) as EditText).setText(words.getOrElse(2) { "" })
                "click" -> check(find(words[1]).performClick()) { "${words[1]} is not clickable" }
                "tap" -> tap(cmd.substringAfter(' ').trim())
                "nav" -> all(top().window.decorView).filterIsInstance<Toolbar>()
                    .flatMap { t -> all(t).filter { it is ImageButton && it.parent == t } }.firstOrNull()
                    ?.performClick() ?: error("no toolbar icon on this screen")
                "idle" -> settle(words[1].toLong())
                "back" -> top().onBackPressed()
                else -> error("unknown command: $cmd")
            }
            // Each command gets at least 300 ms of looper time, so posted work and new activities
            // are picked up before the next command.
            settle(300)
        }
    }

    /** Pairs, as the device would, a stand-in Zebra printer (a printer's Bluetooth class) and a BlueTherm probe. */
    private fun pairDevices() {
        Screens.pair(Screens.device(PRINTER, "ZQ520", 1664), Screens.device(PROBE, "BlueTherm One", 0x1F00))
        // The folder comes from the zebra.printer.dir property or from java.io.tmpdir, and the
        // address's colons become dashes: 00-11-22-33-44-55.
        val printers = System.getProperty("zebra.printer.dir") ?: File(System.getProperty("java.io.tmpdir"), "zebra-printer").path
        println("paired Zebra printer ZQ520 $PRINTER (its folder: ${File(printers, PRINTER.replace(':', '-'))})")
        println("paired BlueTherm probe BlueTherm One $PROBE")
    }

    /** Runs a service that the app started, as Android would (an IntentService on its own thread). */
    private fun startService(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        println("started service ${cls.simpleName}")
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
        if (name == null || !name.startsWith(APP_PACKAGE)) {
            println("opened outside the app: ${intent.action} ${intent.data ?: ""} ${intent.extras?.keySet()?.toList() ?: ""}")
            return
        }
        // CLEAR_TASK destroys every entry first, so a screen launched that way leaves a one-entry
        // stack; otherwise the current top is only paused and stopped, so it can come back later.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            stack.forEach { it.pause().stop().destroy() }
            stack.clear()
        } else {
            stack.lastOrNull()?.pause()?.stop()
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<Activity>
        stack += Robolectric.buildActivity(cls, intent).setup()
        println("started ${cls.simpleName}")
    }

    /** The top activity; a finished one is destroyed and the one below comes back. */
    private fun top(): Activity {
        // The loop stops at one entry, so the bottom activity is returned even while it is
        // finishing and the stack never empties here.
        while (stack.size > 1 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().restart().resume()
        }
        return stack.last().get()
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(top().window.decorView, dialog()?.window?.decorView)

    /** Runs the main looper (and waits for background work) for [ms]; follows startActivity and startService. */
    private fun settle(ms: Long) {
        // Measured in real time, so background threads can progress: each pass advances the looper
        // by 10 ms and sleeps 5 ms, which makes 300 ms at most about sixty passes.
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
            // Checked on every pass, at most one start each, so an activity started from a posted
            // callback is built and becomes top() before the loop ends.
            shadowOf(top()).nextStartedActivity?.let { start(it) }
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let { startService(it) }
        } while (System.currentTimeMillis() < end)
        ShadowToast.getTextOfLatestToast()?.takeIf { it != lastToast }?.let { lastToast = it; println("toast: $it") }
    }

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /**
     * Views with no id (id <= 0), or an id with no resource entry, give null, so find() never
     * matches them and dump shows no #name.
     */
    private fun idName(v: View) = if (v.id <= 0) null else
        runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    /**
     * lastOrNull takes the last match in walk order, and the dialog root comes after the activity,
     * so a dialog view wins over an activity view with the same id.
     */
    private fun find(id: String): View = roots().flatMap { all(it).toList() }
        .lastOrNull { idName(it) == id && it.isShown } ?: error("no visible view with id $id")

    /** Clicks the text's clickable view, or its row when it sits in a list (a dialog's choices). */
    private fun tap(text: String) {
        val v = roots().flatMap { all(it).toList() }
            .lastOrNull { it is TextView && it.text.toString().equals(text, true) && it.isShown }
            ?: error("no visible text '$text'")
        val chain = generateSequence(v) { it.parent as? View }.toList()
        // The first pair whose second element is an AdapterView marks the row: its first element
        // is the list's direct child that holds the text.
        val row = chain.zipWithNext().firstOrNull { it.second is AdapterView<*> }
        if (row != null) {
            val list = row.second as AdapterView<*>
            val position = list.getPositionForView(row.first)
            list.performItemClick(row.first, position, list.getItemIdAtPosition(position))
        } else {
            // Otherwise the nearest clickable view from the text upward is clicked, for example a
            // button around its label; if none is clickable, the command fails.
            check(chain.firstOrNull { it.isClickable }?.performClick() == true) { "'$text' is not clickable" }
        }
    }

    private fun dump(v: View, indent: String) {
        if (!v.isShown) return
        val sb = StringBuilder(indent).append(v.javaClass.simpleName)
        idName(v)?.let { sb.append(" #").append(it) }
        if (v is TextView && v.text.isNotEmpty()) sb.append(" \"").append(v.text).append('"')
        if (v is EditText && !v.hint.isNullOrEmpty()) sb.append(" hint=\"").append(v.hint).append('"')
        if (v is TextInputLayout && !v.hint.isNullOrEmpty()) sb.append(" hint=\"").append(v.hint).append('"')
        if (!v.contentDescription.isNullOrEmpty()) sb.append(" desc=\"").append(v.contentDescription).append('"')
        if (v is Checkable) sb.append(if (v.isChecked) " [x]" else " [ ]")
        if (!v.isEnabled) sb.append(" (disabled)")
        if (v.isClickable) sb.append(" (clickable)")
        println(sb)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    private fun shot(file: File) {
        val roots = roots()
        val base = roots.first()
        val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        base.draw(canvas)
        roots.drop(1).forEach { d ->           // a dialog: dim and center it over the activity
            canvas.drawARGB(0x80, 0, 0, 0)
            canvas.save()
            // At w360dp and xhdpi the window is 720 px wide, so a 600 px dialog is drawn starting
            // at x = (720 - 600) / 2 = 60.
            canvas.translate((base.width - d.width) / 2f, (base.height - d.height) / 2f)
            d.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.path} (${bmp.width}x${bmp.height})")
    }

    private companion object {
        const val APP_PACKAGE = "com.dalledor.apps"
        const val PRINTER = "00:11:22:33:44:55"
        const val PROBE = "00:11:22:33:44:66"
    }
}
