/*
 * Drives the detail screen as a session on a device. It starts the server, opens the post given by
 * the post.id and post.title system properties, and prints the screen. For each comma-separated
 * name in the taps property, it taps and prints only the screen lines that changed, plus what
 * report finds the app handed to the system. report keeps counters and last-seen objects between
 * calls, so each report shows only what is new since the one before. It also grants any permission
 * the app asks for, acting as a user who agrees.
 */
package dw.design.ModernArchitectureIdeas

import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.TextView
import dw.design.ModernArchitectureIdeas.activity.DetailActivity
import kotlinx.android.synthetic.main.activity_detail.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PostServer

// Starts the app under Robolectric, its host here, against the post server in stubs/, and prints
// what the screen shows and what the app hands to the system after each of the user's taps.
// Not run by the plain test command; README says how to run it.
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These ids are the views whose visibility screen lists; each must exist in activity_detail,
     * because screen dereferences the lookup with !!.
     */
    private val views = listOf("lyStep", "fab_add", "back_drop", "lySetAsWallpaper", "lyShare", "lyDownload")

    @Test
    fun run() {
        PostServer.start()
        try {
            // post.id has no default, so it must be set; post.title defaults to an empty title.
            val a = Host.start(System.getProperty("post.id").toInt(), System.getProperty("post.title", ""))
            var screen = screen(a)
            screen.forEach { println(it) }
            report(a)
            // Blank entries from stray commas or a missing property are dropped, so with no taps
            // only the first screen is printed.
            System.getProperty("taps", "").split(',').filter { it.isNotBlank() }.forEach { tap ->
                println("> $tap")
                // A refused tap prints its reason and moves on, without a screen diff or a report.
                if (!tap(a, tap.trim())) return@forEach
                val now = screen(a)
                // Only lines absent from the previous screen print, so a hidden view shows up as a
                // changed "visible:" line rather than as a removed one.
                now.filter { it !in screen }.forEach { println("  $it") }
                screen = now
                report(a)
            }
        } finally {
            PostServer.stop()
        }
    }

    // Taps as a user can: only what is on screen, and the dialog's buttons while it is open.
    private fun tap(a: DetailActivity, tap: String): Boolean {
        if (tap == "Yes" || tap == "No") {
            // Yes and No need the latest dialog to be showing; no dialog at all counts the same as
            // a closed one.
            if (ShadowDialog.getLatestDialog()?.isShowing != true) return false.also { println("  no dialog is open") }
        } else {
            // Only a view that is found but hidden is refused; a name with no view of that id,
            // such as Up or a swipe that Host.tap handles itself, passes this check.
            if (Host.view(a, tap)?.isShown == false) return false.also { println("  $tap is not on screen") }
        }
        Host.tap(a, tap)
        return true
    }

    private fun screen(a: DetailActivity): List<String> {
        val pages = Host.pages(a)
        val lines = mutableListOf("title: ${a.title}", "counter: ${a.txtStep.text}",
            "spinner: ${if (a.progressBar.isShown) "shown" else "hidden"}",
            "pages: ${pages.size}, on screen: page ${a.viewPager.currentItem + 1}")
        pages.forEachIndexed { i, page ->
            val shown = if (Host.loaded(page)) "image shown, colour #%06X".format(
                (page!!.drawable as BitmapDrawable).bitmap.getPixel(0, 0) and 0xFFFFFF) else "placeholder"
            // The page count comes from the adapter, so postModel.item must be non-null and hold
            // at least that many entries.
            lines += "page ${i + 1}: ${a.postModel.item!![i].post_image} ($shown)"
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        // A dialog is listed with its message and both buttons, and one that is dismissed counts
        // as none.
        lines += "dialog: " + (dialog?.let { "${it.findViewById<TextView>(android.R.id.message)!!.text} [Yes] [No]" } ?: "none")
        lines += "visible: " + views.filter { Host.view(a, it)!!.isShown }.joinToString()
        lines += "banner area: " + (0 until a.lyBannerAds.childCount).joinToString { a.lyBannerAds.getChildAt(it).javaClass.simpleName }
        // After Up the screen is still readable while it finishes, so this line is added to the
        // rest.
        if (a.isFinishing) lines += "screen closed"
        return lines
    }

    /**
     * State is kept between reports: the toasts and downloads seen so far, plus the last
     * permission request and wallpaper bitmap printed. The last two are compared by identity, so
     * only a new object prints again.
     */
    private var toasts = 0
    private var downloads = 0
    private var permission: Any? = null
    private var wallpaper: Any? = null

    // What the app handed to the system since the last report.
    private fun report(a: DetailActivity) {
        if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // A permission request also starts an activity; it is reported below from
            // lastRequestedPermission, so it is skipped here.
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue
            val sent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // For a chooser, this prints its title and the wrapped intent's action, type and
            // stream; any other intent prints only its action.
            println("  started: ${intent.action}" + (sent?.let { " \"${intent.getStringExtra(Intent.EXTRA_TITLE)}\" for ${it.action}, " +
                "type ${it.type}, stream ${it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)}" } ?: ""))
        }
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        while (downloads < manager.requestCount) {
            // Requests are read by index from 0 upward, and the counter advances each time, so
            // each queued request prints exactly once.
            val request = shadowOf(manager.getRequest(downloads++.toLong()))
            println("  download queued: ${request.uri}, title ${request.title}, to ${request.destination}")
        }
        val requested = shadowOf(a).lastRequestedPermission
        if (requested != null && requested !== permission) {
            permission = requested
            println("  permission asked: ${requested.requestedPermissions.joinToString()}; the user grants it")
            // The grant is made at once, so the same tap made again finds the permission held.
            shadowOf(app).grantPermissions(*requested.requestedPermissions)
        }
        val set = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        // A bitmap prints only when it is a different object from the last one printed, so each
        // new set reports once.
        if (set != null && set !== wallpaper) {
            println("  wallpaper set: ${set.width}x${set.height}")
            wallpaper = set
        }
    }
}
