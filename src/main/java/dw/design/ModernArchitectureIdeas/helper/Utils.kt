package dw.design.ModernArchitectureIdeas.helper

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.text.Spanned
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

const val REQUEST_WRITE_EXTERNAL_STORAGE = 1

fun String.toHtmlSpanned(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

// True when the app may write to storage; otherwise asks the user for it and returns false.
fun checkPermissionWRITE_EXTERNAL_STORAGE(activity: Activity): Boolean {
    val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
    if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true
    ActivityCompat.requestPermissions(activity, arrayOf(permission), REQUEST_WRITE_EXTERNAL_STORAGE)
    return false
}
