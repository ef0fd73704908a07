/*
 * Walks the app from its launch intent as a chain: each activity is built from the intent its
 * predecessor started, shown, and then asked which activity it started next. The shots counter
 * names the screenshots and caps the chain at 20 screens. show() lays the window out at the
 * display's full size before drawing, so each text list and PNG reflects the configured screen.
 */
package com.synetra.audiofix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import com.synetra.audiofix.domain.utils.PERMISSIONS
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches the app as a phone's launcher would (its MAIN/LAUNCHER activity, storage
 * permissions granted as a user grants them) and follows every activity the app opens itself,
 * printing each screen's visible texts and saving a PNG of it under target/screens.
 * Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Overridable with -Daudiofix.render.dir; a relative path resolves against the working
     * directory.
     */
    private val screens = File(System.getProperty("audiofix.render.dir", "target/screens"))
    private var shots = 0

    @Test
    fun start() {
        shadowOf(app).grantPermissions(*PERMISSIONS)
        // Null if the package has no launcher activity; that ends the loop before any screen and
        // fails the final assertion.
        var next: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (next != null && shots < 20) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, next).setup().get()
            idle()
            // Activities that hand off and finish at once, such as the launcher on a first run,
            // are not shot.
            if (!activity.isFinishing) show(activity, "")
            activity.findViewById<ViewPager2?>(R.id.pager)?.let { pager ->
                // Pages through the onboarding, then leaves it from its end page
                for (page in 1 until pager.adapter!!.itemCount) {
                    pager.setCurrentItem(page, false)
                    idle()
                    show(activity, "page ${page + 1}")
                }
                activity.findViewById<View>(R.id.button_onboarding_done).performClick()
            }
            activity.findViewById<DrawerLayout?>(R.id.drawerLayout)?.let { drawer ->
                drawer.openDrawer(GravityCompat.START, false)
                idle()
                show(activity, "drawer")
            }
            // Null when the activity started nothing, which ends the chain.
            next = shadowOf(activity).nextStartedActivity
        }
        assertTrue(shots > 0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun show(activity: Activity, part: String) {
        val root = activity.window.decorView
        val width = root.resources.displayMetrics.widthPixels
        val height = root.resources.displayMetrics.heightPixels
        // EXACTLY specs at the display's pixel size force the whole window to that size, e.g.
        // 360dp x 640dp at hdpi (1.5) gives 540 x 960.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        // Pre-increment makes the first file 01; e.g. shot 3 of OnboardingActivity labelled "page
        // 2" becomes 03-OnboardingActivity-page-2.
        val name = "%02d-%s%s".format(++shots, activity.javaClass.simpleName, if (part.isEmpty()) "" else "-" + part.replace(' ', '-'))
        println("== Screen $name")
        texts(root).forEach { println("   $it") }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        screens.mkdirs()
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(view: View): List<String> = when {
        // Hidden or not laid-out views contribute nothing, and their children are never visited.
        !view.isShown || view.width == 0 -> emptyList()
        // Checked before ViewGroup, so buttons and other TextView subclasses report their text.
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
