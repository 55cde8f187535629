/*
 * Tests the detail screen end to end under Robolectric. Each test starts PostServer and opens a
 * post through Host, which waits until the spinner hides and every page holds its image. It then
 * taps views by id and checks the screen, the toasts and what reached the download, wallpaper and
 * activity shadows. The server is stopped after each test, so the next test starts it afresh on
 * the same port.
 */
package dw.design.ModernArchitectureIdeas

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import com.google.android.gms.ads.AdView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_detail.*
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PostServer

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use reads the download service's shadow at that moment rather than
     * at construction.
     */
    private val downloads get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    @Before
    fun serve() = PostServer.start()

    @After
    fun stop() = PostServer.stop()

    /**
     * This opens post 1 with an HTML-escaped title, and the screen is expected to show the entity
     * turned into its character.
     */
    private fun open() = Host.start(1, "Glass &amp; Steel House")

    private fun grant() = shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)

    /**
     * Builds the URL that the server puts into each item's post_image, which the page and download
     * checks compare against.
     */
    private fun image(name: String) = BASE_URL + "images/$name.png"

    // Drops the page's image from Picasso's memory cache, so the next load of it waits on the server.
    private fun evict(name: String) = Picasso.get().invalidate(image(name))

    @Test
    fun opensThePostWithOnePagePerImageInReversedOrder() {
        val a = open()
        assertEquals("Glass & Steel House", a.title.toString())
        assertEquals(listOf("blue", "green", "red").map { image(it) }, a.postModel.item!!.map { it.post_image })
        val first = Host.pages(a)[0]!!.drawable as BitmapDrawable
        // The first page's top-left pixel must equal this exact colour, which only a decoded image
        // and never the placeholder gives.
        assertEquals(0xFF1E88E5.toInt(), first.bitmap.getPixel(0, 0))
        assertEquals(3, Host.pages(a).count { Host.loaded(it) })
        assertEquals("Image:1 /3", a.txtStep.text.toString())
        assertTrue(a.lyStep.isShown && a.fab_add.isShown && !a.progressBar.isShown)
    }

    @Test
    fun pagesWithPrevNextAndSwipesWithinTheImages() {
        val a = open()
        // Prev on the first page must leave the pager at index 0.
        Host.tap(a, "btnPrev")
        assertEquals(0, a.viewPager.currentItem)
        // Three Next taps from page 1 end on page 3, where two would do, so Next must not move
        // past the last image.
        repeat(3) { Host.tap(a, "btnNext") }
        assertEquals("Image:3/3", a.txtStep.text.toString())
        // A finger moving right goes back one page, from 3 to 2.
        Host.tap(a, "swipeRight")
        assertEquals("Image:2/3", a.txtStep.text.toString())
    }

    @Test
    fun actionButtonShowsTheActionsAndTheBackdropHidesThem() {
        val a = open()
        // fab_add must show all four of these views, and tapping back_drop, which is one of them,
        // must hide all four.
        val menu = listOf(a.lySetAsWallpaper, a.lyShare, a.lyDownload, a.back_drop)
        Host.tap(a, "fab_add")
        assertTrue(menu.all { it.isShown })
        Host.tap(a, "back_drop")
        assertTrue(menu.none { it.isShown })
    }

    @Test
    fun downloadsTheImageOnScreenIntoDownloads() {
        val a = open()
        grant()
        // Next moves to page 2, so the download must take the image on screen (green) and not the
        // first one; its title and file name are the URL's last segment.
        Host.tap(a, "btnNext")
        Host.tap(a, "fabDownload")
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(image("green"), request.uri.toString())
        assertEquals("green.png", request.title)
        assertTrue(request.destination.path!!.endsWith("/${Environment.DIRECTORY_DOWNLOADS}/green.png"))
    }

    @Test
    fun sharesTheImageOnScreenThroughAChooser() {
        val a = open()
        grant()
        // The share path then runs with the on-screen image out of memory, and Host.tap keeps the
        // looper running until the spinner hides.
        evict("blue")
        Host.tap(a, "fabShare")
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/*", send.type)
        // The stream must be a content URI, not a file path.
        assertEquals("content", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
    }

    @Test
    fun setsTheScaledImageAsWallpaperOnYesOnly() {
        val a = open()
        val wallpaper = shadowOf(WallpaperManager.getInstance(app))
        Host.tap(a, "fabSetAsWallpaper")
        // No must close the dialog without setting any system wallpaper.
        Host.tap(a, "No")
        assertNull(wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM))
        Host.tap(a, "fabSetAsWallpaper")
        // Eviction happens after the dialog opens, so the image is not in memory when Yes is
        // tapped.
        evict("blue")
        Host.tap(a, "Yes")
        val bitmap = wallpaper.getBitmap(WallpaperManager.FLAG_SYSTEM)!!
        val screen = a.resources.displayMetrics
        // The set bitmap must match the screen's exact pixel width and height.
        assertEquals(screen.widthPixels to screen.heightPixels, bitmap.width to bitmap.height)
        assertEquals("You have set a new Wallpaper", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun upClosesTheScreen() {
        val a = open()
        Host.tap(a, "Up")
        assertTrue(a.isFinishing)
    }

    @Test
    fun bannerAreaHoldsTheBanner() {
        assertTrue(open().lyBannerAds.getChildAt(0) is AdView)
    }

    @Test
    fun withoutServerOrPostOnlyTheSpinnerHides() {
        // With the server stopped, the post request fails, and only the toast and a hidden spinner
        // are expected.
        PostServer.stop()
        val offline = Host.start(1, "")
        assertEquals("Failed to load, cek your internet connection", ShadowToast.getTextOfLatestToast())
        assertFalse(offline.progressBar.isShown)
        PostServer.start()
        // Post 99 is not on the server, so it answers with a null post; the count stays at the
        // offline start's one toast, and no step bar or pager adapter appears.
        val missing = Host.start(99, "")
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(missing.progressBar.isShown || missing.lyStep.isShown)
        assertNull(missing.viewPager.adapter)
    }

    @Test
    fun withoutStoragePermissionItIsAskedAndNothingIsQueuedOrShared() {
        val a = open()
        Host.tap(a, "fabDownload")
        Host.tap(a, "fabShare")
        // Both taps without the grant must end in a request for write storage alone.
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertEquals(0, downloads.requestCount)
        // This drains every started activity to show that no chooser was among them.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_CHOOSER })
    }
}
