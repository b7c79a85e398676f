package app.landaria.player

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import app.landaria.player.Services.PlayingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * The app's start under Robolectric (README: mvn -Pstart test): launches the activity that the
 * launcher intent resolves to, prints the texts the screen shows and writes target/start/main.png.
 * Then it plays from the library as a user would: the library's scan folder is target/start/music,
 * where it makes three WAV files; it opens "Library", taps the first track and presses Play, and
 * prints the screen again (target/start/playing.png). Robolectric starts no service by itself: as
 * the system would, the start creates PlayingService and hands it the intents the app sent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val music = File("target/start/music").absoluteFile
        music.mkdirs()
        listOf("First song", "Second song", "Third song").forEach { wav(File(music, "$it.wav"), 5) }
        App.prefs().edit().putStringSet("scanfolder2", setOf(music.path)).commit()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<out android.app.Activity>
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().visible().get()
        ShadowLooper.idleMainLooper()

        val root = activity.window.decorView
        println("Started ${info.name}")
        printTexts(root)
        screenshot(root, "main")

        val service = Robolectric.buildService(PlayingService::class.java).create().get()
        val menu = (activity as MainActivity).getMenuFragment().view as ListView
        menu.performItemClick(menu, 0, 0)
        settle(service)
        val library = activity.supportFragmentManager.findFragmentById(R.id.menu_container)!!.view as ListView
        library.performItemClick(library, 0, 0)
        settle(service)
        activity.findViewById<View>(R.id.playbackPlay).performClick()
        settle(service)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        settle(service)
        println("Opened Library, tapped the first track, pressed Play; after 2 s, at ${PlayingService.bassPlayer.position()} ms of " +
                "${PlayingService.bassPlayer.duration()} s:")
        printTexts(root)
        screenshot(root, "playing")
    }

    private fun screenshot(root: View, name: String) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start/$name.png")
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /** Runs what the app posted and its background work, and hands the service its started intents. */
    private fun settle(service: PlayingService) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = app.nextStartedService ?: break
                if (intent.action != null) service.onStartCommand(intent, 0, 1)
            }
            Thread.sleep(10)
        }
    }

    /** A silent PCM WAV: 8 kHz, mono, 8 bits. */
    private fun wav(file: File, seconds: Int) {
        val data = 8000 * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
                .put("data".toByteArray()).putInt(data)
        file.outputStream().use {
            it.write(header.array())
            it.write(ByteArray(data) { 0x80.toByte() })
        }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
