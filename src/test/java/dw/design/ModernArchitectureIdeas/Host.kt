package dw.design.ModernArchitectureIdeas

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.squareup.picasso.PicassoProvider
import dw.design.ModernArchitectureIdeas.activity.DetailActivity
import dw.design.ModernArchitectureIdeas.model.PostModel
import kotlinx.android.synthetic.main.activity_detail.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// The host's part under Robolectric, as Android and a user do it on a device: starts
// DetailActivity with a post's id and title, runs the main looper, and taps the screen.
object Host {
    fun start(id: Int, title: String): DetailActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val post = PostModel().apply { post_id = id; post_title = title }
        val intent = Intent(RuntimeEnvironment.getApplication(), DetailActivity::class.java).putExtra("postModel", post)
        val activity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()
        idleUntil { !activity.progressBar.isShown && pages(activity).all { loaded(it) } }
        return activity
    }

    // The page views of the pager, in page order; null for a page not made yet.
    fun pages(a: DetailActivity): List<ImageView?> = (0 until (a.viewPager.adapter?.count ?: 0)).map {
        a.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$it")?.view as ImageView?
    }

    // True once Picasso has put the image in place of the placeholder.
    fun loaded(page: ImageView?) = page?.drawable?.javaClass?.simpleName == "PicassoDrawable"

    // Runs the main looper 100 ms at a time, while the server and Picasso answer on their
    // threads, until done or about ten seconds have passed.
    fun idleUntil(rounds: Int = 100, done: () -> Boolean = { false }) {
        repeat(rounds) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
    }

    // The screen's view of that id, or null where it has none.
    fun view(a: DetailActivity, id: String): View? = a.findViewById(a.resources.getIdentifier(id, "id", a.packageName))

    // What a user's tap does: Up in the title bar, a swipe over the pager, or a view by its id.
    fun tap(a: DetailActivity, name: String) {
        when (name) {
            "Up" -> (0 until a.toolbar.childCount).map { a.toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
            "swipeLeft", "swipeRight" -> swipe(a, if (name == "swipeLeft") -1 else 1)
            "Yes", "No" -> (ShadowDialog.getLatestDialog() as AlertDialog).getButton(
                if (name == "Yes") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
            else -> view(a, name)!!.performClick()
        }
        // A device collects garbage meanwhile, here once the tap's click has run (a dialog posts it);
        // it draws frames too, and the pager finishes its scroll as it draws.
        shadowOf(getMainLooper()).idle()
        System.gc()
        idleUntil(8) { a.viewPager.computeScroll(); false }
        idleUntil(50) { !a.progressBar.isShown }
    }

    // A finger drawn across the pager, to the left (-1) for the next page or to the right (1).
    private fun swipe(a: DetailActivity, direction: Int) {
        val start = SystemClock.uptimeMillis()
        val y = a.viewPager.height / 2f
        val from = a.viewPager.width * (0.5f - 0.3f * direction)
        val step = a.viewPager.width * 0.06f * direction
        fun touch(action: Int, i: Int) = a.viewPager.dispatchTouchEvent(
            MotionEvent.obtain(start, start + 10L * i, action, from + step * i, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, i)
        touch(MotionEvent.ACTION_UP, 10)
    }
}
