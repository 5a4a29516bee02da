// The start: Robolectric stands in for the phone. JUnitCore runs this class (it is not a test): it
// starts the backend stand-in, builds MainActivity with a launch intent (a deep link from
// -Dbudget.link when given) and shows the activity's content in a desktop window, rendered and fed
// with mouse and keys on the Android main thread, with the main looper pumped between frames. As on a
// phone, the app's shared preferences last between starts (in target/phone-prefs, beside the
// stand-in's data), and minimizing the window sends the app to the background until it is restored.
package com.branera.budget.phone

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import com.branera.budget.MainActivity
import com.branera.budget.backend.BackendStandIn
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.LocalDate
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JFrame
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@OptIn(InternalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
class Phone {
    private val width = 420
    private val height = 860

    @Test
    fun run() {
        // Robolectric marks the JVM headless; this window needs the display.
        System.setProperty("java.awt.headless", "false")
        val backend = BackendStandIn.start(Integer.getInteger("budget.backend.port", 0))
        System.setProperty("budget.supabase.url", backend.url)
        System.setProperty("budget.fx.url", "${backend.url}/fx")
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.branera.budget", MainActivity::class.java.name)
        System.getProperty("budget.link")?.takeIf { it.isNotBlank() }?.let { intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        val kept = File(System.getProperty("budget.backend.data")).absoluteFile.resolveSibling("phone-prefs").apply { mkdirs() }
        val prefs = File(RuntimeEnvironment.getApplication().dataDir, "shared_prefs")
        Files.createSymbolicLink(prefs.toPath(), kept.toPath())
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val mainLooper = shadowOf(Looper.getMainLooper())
        val main = Handler(Looper.getMainLooper())
        // Coroutines of the composition resume on the Android main thread, like on a phone.
        val dispatcher = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) {
                main.post(block)
            }
        }
        // Density 1 makes one window pixel one dp, so the 420 by 860 window is laid out as a 420
        // by 860 dp screen, whereas a phone's screen usually has a density above 1.
        val scene = ImageComposeScene(width, height, Density(1f), dispatcher) { activity.content!!() }
        val events = ConcurrentLinkedQueue<() -> Unit>()
        val screen = Screen()
        val frame = JFrame("Budget")
        SwingUtilities.invokeAndWait {
            screen.preferredSize = Dimension(width, height)
            frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            frame.contentPane.add(screen)
            // Minimizing is the Home button: the activity pauses and stops; restoring brings it back.
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowIconified(e: WindowEvent) { events += { controller.pause().stop() } }
                override fun windowDeiconified(e: WindowEvent) { events += { controller.restart().start().resume() } }
            })
            frame.pack()
            frame.isVisible = true
            screen.requestFocusInWindow()
        }
        val mouse = object : MouseAdapter() {
            // Every mouse button, not only the left one, reaches the scene as the primary button.
            // The wheel arrives as a Scroll pointer event, which a phone's touch screen does not
            // send.
            fun send(type: PointerEventType, e: MouseEvent, pressed: Boolean, scroll: Offset = Offset.Zero) {
                val position = Offset(e.x.toFloat(), e.y.toFloat())
                events += {
                    scene.sendPointerEvent(
                        type, position, scrollDelta = scroll,
                        buttons = PointerButtons(isPrimaryPressed = pressed), button = PointerButton.Primary,
                    )
                }
            }
            override fun mousePressed(e: MouseEvent) = send(PointerEventType.Press, e, true).also { screen.requestFocusInWindow() }
            override fun mouseReleased(e: MouseEvent) = send(PointerEventType.Release, e, false)
            override fun mouseMoved(e: MouseEvent) = send(PointerEventType.Move, e, false)
            override fun mouseDragged(e: MouseEvent) = send(PointerEventType.Move, e, true)
            override fun mouseWheelMoved(e: MouseWheelEvent) = send(PointerEventType.Scroll, e, false, Offset(0f, e.preciseWheelRotation.toFloat()))
        }
        screen.addMouseListener(mouse)
        screen.addMouseMotionListener(mouse)
        screen.addMouseWheelListener(mouse)
        screen.addKeyListener(object : KeyAdapter() {
            fun send(e: KeyEvent, type: KeyEventType) {
                val event = androidx.compose.ui.input.key.KeyEvent(
                    Key(e.keyCode, e.keyLocation), type, if (e.id == KeyEvent.KEY_TYPED) e.keyChar.code else 0,
                    e.isControlDown, e.isMetaDown, e.isAltDown, e.isShiftDown, nativeEvent = e,
                )
                events += { scene.sendKeyEvent(event) }
            }
            override fun keyPressed(e: KeyEvent) = send(e, KeyEventType.KeyDown)
            override fun keyReleased(e: KeyEvent) = send(e, KeyEventType.KeyUp)
            override fun keyTyped(e: KeyEvent) = send(e, KeyEventType.Unknown)
        })
        while (frame.isDisplayable && !activity.isFinishing) {
            while (true) events.poll()?.invoke() ?: break
            // Android timers on the main looper move on by 30 ms each pass, however long the pass
            // really took. On a phone the clock runs on its own.
            mainLooper.idleFor(Duration.ofMillis(30))
            answerDatePicker()
            screen.image = scene.render(System.nanoTime()).toComposeImageBitmap().toAwtImage()
            screen.repaint()
            Thread.sleep(30)
        }
        SwingUtilities.invokeLater { frame.dispose() }
        scene.close()
        backend.stop()
    }

    // An Android date picker has no window here: it is asked for in a small Swing prompt instead.
    private fun answerDatePicker() {
        val dialog = ShadowDialog.getLatestDialog() as? DatePickerDialog ?: return
        if (!dialog.isShowing) return
        val picker = dialog.datePicker
        val current = LocalDate.of(picker.year, picker.month + 1, picker.dayOfMonth)
        val answer = JOptionPane.showInputDialog(null, "Date (yyyy-MM-dd)", current.toString())
        val date = answer?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }
        if (date == null) {
            dialog.cancel()
        } else {
            dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
    }

    private class Screen : JPanel() {
        @Volatile var image: BufferedImage? = null

        init {
            isFocusable = true
        }

        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            image?.let { g.drawImage(it, 0, 0, null) }
        }
    }
}
