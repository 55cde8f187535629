/*
 * Shows one post's images in a swipeable pager and lets the user download, share or set the
 * current image as wallpaper. onCreate reads a PostModel from the launching intent and asks the
 * server for the full post. When the response arrives, postModel is replaced and its item list
 * reversed. initImageList then builds the pager and reveals the step bar and action button. Each
 * image action reads the URL from postModel.item at the pager's current index, so the pages and
 * the actions always use the same list order. Share and wallpaper load the bitmap through Picasso
 * into a Target held in a field.
 */
package dw.design.ModernArchitectureIdeas.activity

import android.app.DownloadManager
import android.app.WallpaperManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import dw.design.ModernArchitectureIdeas.R
import dw.design.ModernArchitectureIdeas.ACTION_BUTTON
import dw.design.ModernArchitectureIdeas.TAB_STEP_INFO_BUTTON
import dw.design.ModernArchitectureIdeas.helper.checkPermissionWRITE_EXTERNAL_STORAGE
import dw.design.ModernArchitectureIdeas.helper.initAdmobBanner
import dw.design.ModernArchitectureIdeas.helper.showInterstitialUnity
import dw.design.ModernArchitectureIdeas.helper.toHtmlSpanned
import dw.design.ModernArchitectureIdeas.helper.ViewAnimation
import dw.design.ModernArchitectureIdeas.holder.PlaceholderFragment
import dw.design.ModernArchitectureIdeas.model.PostModel
import dw.design.ModernArchitectureIdeas.model.PostResponse
import dw.design.ModernArchitectureIdeas.retrofit.ApiClient
import dw.design.ModernArchitectureIdeas.retrofit.ApiService

import java.io.IOException
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_detail.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DetailActivity : AppCompatActivity() {

    /**
     * Stays 0 until initImageList runs, so before the post loads btnNext's check (1 < 0) fails and
     * the next button does nothing.
     */
    var TOTAL_IMAGES = 0
    /**
     * True while the action menu is open; toggleFabMode stores whatever ViewAnimation.rotateFab
     * returns, rather than flipping the flag itself.
     */
    var rotate = false
    /**
     * Begins as the summary model from the intent and is replaced by the fetched post, whose item
     * list feeds the pager and all three image actions.
     */
    var postModel = PostModel()
    var currentImage = ""
    // Picasso holds a Target only weakly, so each load's Target is kept here until it answers.
    var shareTarget: Target? = null
    var wallpaperTarget: Target? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initAdmobBanner(this, lyBannerAds, true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }

        // The launcher must put a serializable PostModel under the key "postModel", and its
        // post_id must be non-null for the getPost call below.
        postModel = intent.extras?.getSerializable("postModel") as PostModel

        title = postModel.post_title?.toHtmlSpanned()
        // Only the title and id come from the intent model; the pager stays empty until getPost's
        // response calls initImageList.
        getPost(postModel.post_id!!)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // position is zero-based, so the third of five pages shows "Image:3/5".
                txtStep.text = "Image:" + (position + 1) + "/" + postModel.item?.size
                // Called on every page selection; whether anything is shown is left to the helper.
                showInterstitialUnity(this@DetailActivity)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        btnPrev.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val prev = viewPager.currentItem - 1
                // Stops at the first page; a negative index is never handed to the pager.
                if (prev >= 0)
                {
                    viewPager.currentItem = prev
                }
            }
        })

        btnNext.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val next = viewPager.currentItem + 1
                // Bounded by TOTAL_IMAGES, so on the last of 5 pages next is 5 and the click is
                // ignored.
                if (next < TOTAL_IMAGES)
                {
                    viewPager.currentItem = next
                }
            }
        })

        fabDownload.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                saveImage()
            }
        })

        fabSetAsWallpaper.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                setWalpaper()
            }
        })

        fabShare.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                shareImage()
            }
        })

        fab_add.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // The clicked view is fab_add itself, which rotateFab turns.
                toggleFabMode(view!!)
            }
        })

        back_drop.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // The backdrop is only visible while the menu is open, so tapping it toggles the
                // menu closed, with fab_add as the view to rotate back.
                toggleFabMode(fab_add)
            }
        })

        // Starts with the three action rows hidden and the backdrop gone, which matches rotate
        // being false.
        ViewAnimation.showOut(lySetAsWallpaper)
        ViewAnimation.showOut(lyShare)
        ViewAnimation.showOut(lyDownload)
        back_drop.visibility = View.GONE

        // Both stay hidden until initImageList shows them, so no navigation or actions appear
        // before any image exists.
        lyStep.visibility = View.GONE
        fab_add.visibility = View.GONE
    }

    fun initImageList(){
        if(postModel.item != null){
            TOTAL_IMAGES = postModel.item!!.size

            val sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, postModel.post_title!!, postModel.item!!)

            // Setting the limit to the image count keeps every page's fragment alive once created,
            // so swiping back never rebuilds one.
            viewPager.offscreenPageLimit = TOTAL_IMAGES
            viewPager.adapter = sectionsPagerAdapter

            txtStep.text = "Image:1 /" + TOTAL_IMAGES

            // Each control appears only if its app-wide flag allows it; otherwise it stays GONE
            // from onCreate.
            if(TAB_STEP_INFO_BUTTON) lyStep.visibility = View.VISIBLE
            if(ACTION_BUTTON) fab_add.visibility = View.VISIBLE

        }
    }

    private fun toggleFabMode(v: View) {
        // Passing !rotate asks for the opposite state; the returned value then decides whether the
        // rows are shown or hidden.
        rotate = ViewAnimation.rotateFab(v, !rotate)
        if (rotate) {
            ViewAnimation.showIn(lySetAsWallpaper)
            ViewAnimation.showIn(lyShare)
            ViewAnimation.showIn(lyDownload)
            back_drop.visibility = View.VISIBLE
        } else {
            ViewAnimation.showOut(lySetAsWallpaper)
            ViewAnimation.showOut(lyShare)
            ViewAnimation.showOut(lyDownload)
            back_drop.visibility = View.GONE
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                finish()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    /**
     * Builds one PlaceholderFragment per entry in imageList from that entry's post_image; with
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed.
     */
    class SectionsPagerAdapter(fm: FragmentManager, var title:String, var imageList: ArrayList<PostModel>) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            return PlaceholderFragment.newInstance(imageList[position].post_image)
        }

        override fun getCount(): Int {
            return imageList.size
        }
    }

    /**
     * Requests the post by id along with the app's package name; Retrofit's enqueue runs the call
     * in the background and delivers the callbacks on the main thread, and the progress bar stays
     * up until one of them runs.
     */
    fun getPost(post_id: Int) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient().create(ApiService::class.java)
        val call = apiService.getPost(
            post_id,
            applicationContext.packageName
        )
        call.enqueue(object : Callback<PostResponse> {
            override fun onResponse(call: Call<PostResponse>, response: Response<PostResponse>) {
                val rsp = response.body()
                progressBar.visibility = View.GONE
                // A missing body or a body without a post leaves the pager empty; the progress bar
                // is still hidden first.
                if (rsp?.post != null) {
                    postModel = rsp.post!!
                    // Reversed in place before the adapter is built, so a server list [a, b, c]
                    // shows c on page 0. The image actions index this same reversed list, so they
                    // match the visible page.
                    postModel.item?.reverse()
                    initImageList()
                }
            }

            override fun onFailure(call: Call<PostResponse>, t: Throwable) {
                Log.d("LOG", "Error " + t.message)
                Toast.makeText(
                    applicationContext,
                    "Failed to load, cek your internet connection",
                    Toast.LENGTH_SHORT
                ).show()
                progressBar.visibility = View.GONE
            }
        })
    }

    fun saveImage(){
        // The file name is the text after the last slash, so ".../img/photo.jpg" gives
        // "photo.jpg"; with no slash, lastIndexOf returns -1, the substring starts at 0 and the
        // whole URL is used.
        val url = postModel.item?.get(viewPager.currentItem)?.post_image
        var fileName = url?.substring(url.lastIndexOf("/")+1)

        // If the permission helper returns false, nothing is queued and the method ends.
        if (checkPermissionWRITE_EXTERNAL_STORAGE(this))
        {
            val request = DownloadManager.Request(Uri.parse(url))

            request.setDescription("Download image")
            request.setTitle(fileName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            }

            // The file lands in the public Downloads folder under fileName; DownloadManager runs
            // the transfer itself and shows a notification when it completes.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue returns at once and the download finishes in the background.
            manager.enqueue(request)
        }
    }

    fun shareImage(){
        if (checkPermissionWRITE_EXTERNAL_STORAGE(this))
        {
            // Read before the load starts, so the shared image is the one on screen when the
            // button is pressed, even if the user swipes away while it loads.
            val url = postModel.item?.get(viewPager.currentItem)?.post_image
            progressBar.visibility = View.VISIBLE
            val target: Target = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Log.d("LOG", "onBitmapLoaded")

                    // insertImage writes the bitmap into the media store and returns a content URI
                    // string. That string is passed as EXTRA_STREAM, so receiving apps read the
                    // image through the URI rather than a file path.
                    val path: String = MediaStore.Images.Media.insertImage(
                        contentResolver,
                        bitmap,
                        "title",
                        null
                    )
                    val uri: Uri = Uri.parse(path)
                    val share = Intent(Intent.ACTION_SEND)
                    share.type = "image/*"
                    share.putExtra(Intent.EXTRA_STREAM, uri)
                    startActivity(Intent.createChooser(share, "Share"))

                    // Hidden only after the chooser has been started; a failed load hides it in
                    // onBitmapFailed instead.
                    progressBar.visibility = View.GONE
                }

                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    Log.d("LOG", "Loading image failed")
                    progressBar.visibility = View.GONE
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    Log.d("LOG", "Prepare Load")
                }
            }

            shareTarget = target
            Picasso.get()
                .load(url)
                .placeholder(R.drawable.ic_thumbnail)
                .error(R.drawable.ic_thumbnail)
                .into(target)
        }
    }

    fun setWalpaper(){
        // A confirmation dialog guards the change: nothing is loaded until Yes is pressed, and
        // tapping outside the dialog cancels it because it is cancelable.
        var builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setMessage("Are you sure you would like to set this image as wallpaper?")
        builder.setPositiveButton("Yes", object: DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                try {
                    // Uses the page that is current when Yes is pressed.
                    val url = postModel.item?.get(viewPager.currentItem)?.post_image
                    progressBar.visibility = View.VISIBLE
                    val target: Target = object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            val myWallpaperManager = WallpaperManager
                                .getInstance(baseContext)
                            try {
                                //getting the height and width of the device so the wallpaper fits the device screen resolution
                                val displayMetrics = DisplayMetrics()
                                windowManager.defaultDisplay.getMetrics(displayMetrics)
                                val height = displayMetrics.heightPixels
                                val width = displayMetrics.widthPixels

                                // The bitmap is scaled to exactly the screen's pixel size with
                                // filtering, ignoring its aspect ratio; a 1000×500 image on a
                                // 1080×2340 screen is stretched to 1080×2340. setBitmap's
                                // IOException is caught here, so the progress bar is hidden after
                                // this step whether or not it succeeds.
                                myWallpaperManager.setBitmap(Bitmap.createScaledBitmap(bitmap!!, width, height, true))
                                Toast.makeText(baseContext, "You have set a new Wallpaper", Toast.LENGTH_LONG).show()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                Log.d("TAG", "walppaper error " + e.message)
                            }
                            Log.d("LOG", "onBitmapLoaded")
                            progressBar.visibility = View.GONE
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            Log.d("LOG", "Loading image failed")
                            progressBar.visibility = View.GONE
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            Log.d("LOG", "Prepare Load")
                        }
                    }

                    wallpaperTarget = target
                    Picasso.get()
                        .load(url)
                        .placeholder(R.drawable.ic_thumbnail)
                        .error(R.drawable.ic_thumbnail)
                        .into(target)
                }catch (e: IOException){
                    e.printStackTrace()
                    progressBar.visibility = View.GONE
                }
            }
        })

        builder.setNegativeButton("No", object: DialogInterface.OnClickListener{
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                // Dismisses the dialog without loading anything, the same result as tapping
                // outside it.
                dialogInterface.cancel()
            }
        })

        // create and show the alert dialog
        var dialog = builder.create()
        dialog.show()
    }
}
