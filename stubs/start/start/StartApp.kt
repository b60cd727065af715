// Start command, not a test of the project: runs the app the way Android starts it, with
// Robolectric as the host. It plugs in the stand-in reader (stubs/reader) holding a FeliCa card
// whose IDm is -Dreader.idm, starts the manifest's launcher activity under the real MyApplication
// (pointed at the server by -Dtimeclock.origin), and writes a PNG of the screen to target/start.png.
// Run it with stubs/start/start.sh.
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import reader.FelicaReader
import reader.ShadowReaderConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReaderConnection::class], qualifiers = "w800dp-h1280dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  @Test fun start() {
    val idm = System.getProperty("reader.idm").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    FelicaReader.attach(FelicaReader.NFC100, true).putCard(idm, ByteArray(8), byteArrayOf(0xFF.toByte(), 0xFF.toByte()))
    val app = RuntimeEnvironment.getApplication()
    val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(launch.component!!.className) as Class<Activity>
    val screen = Robolectric.buildActivity(activity, launch).setup().get().window.decorView
    repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
    screen.draw(Canvas(bitmap))
    val png = File("target/start.png")
    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screen: ${png.absolutePath}")
  }
}
