/*
 * Glide target that receives a bitmap requested at 1024 by 1024, stores it behind a local URI and
 * opens a share chooser carrying the image and a text. On Android 11 and later it first grants URI
 * access to the resolved packages.
 */
package it.velnerel.velnerel

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import it.velnerel.velnerel.Extensions.VelnerelUtils

class ShareImageTarget(
    private val mainWebView: MainWebView,
    private val text: String,
    private val shareText: String
) : CustomTarget<Bitmap>(1024, 1024) {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        val bmpUri = VelnerelUtils.getLocalBitmapUri(resource)
        // From Android 11 on, read and write access to the image URI is granted to the package of
        // each activity that resolves the activity's own launching intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val resolvedActivityList: List<ResolveInfo> = mainWebView.packageManager.queryIntentActivities(
                mainWebView.intent,
                PackageManager.MATCH_ALL
            )
            for (resolvedActivityInfo in resolvedActivityList) {
                val packageName: String = resolvedActivityInfo.activityInfo.packageName
                mainWebView.grantUriPermission(
                    packageName,
                    bmpUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }
        val mimeintent = Intent(Intent.ACTION_SEND)
        mimeintent.type = "image/*"
        mimeintent.putExtra(Intent.EXTRA_TEXT, this.text)
        mimeintent.putExtra(Intent.EXTRA_STREAM, bmpUri)
        // This flag lets whichever app the user picks read the URI, whether or not it received one
        // of the grants above.
        mimeintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // shareText becomes the chooser title, while text travels as EXTRA_TEXT.
        mainWebView.startActivity(Intent.createChooser(mimeintent, this.shareText))
    }

    /**
     * Nothing is held after onResourceReady, so there is nothing to release here.
     */
    override fun onLoadCleared(placeholder: Drawable?) {}
}
