/*
 * Stateless helpers that read the Velnerel application instance for context. They cover network
 * checks, install-versus-update detection, and caching a bitmap as a shareable URI. They also
 * cover hex digests, a persisted hardware ID built from such a digest, and comparing notification
 * permission with a stored flag.
 */
package it.velnerel.velnerel.Extensions

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import it.velnerel.velnerel.Velnerel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest

object VelnerelUtils {

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = Velnerel.instance.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        connectivityManager?.let {
            val capabilities = it.getNetworkCapabilities(it.activeNetwork)
            capabilities?.let {
                // Only Wi-Fi, cellular or VPN transports on the active network count. Any other
                // transport, or no active network, returns false.
                if(it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    return true
            }
        }
        return false
    }

    fun isInstalledFromUpdate() : Boolean{
        try {
            // After a fresh install the first-install and last-update times are equal. Any later
            // update makes them differ.
            return (Velnerel.instance.packageManager.getPackageInfo(Velnerel.instance.packageName,0).firstInstallTime != Velnerel.instance.packageManager.getPackageInfo(Velnerel.instance.packageName,0).lastUpdateTime)
        }catch (ex : Exception){
            Velnerel.instance.sentry.captureException(ex)
            ex.printStackTrace();
        }
        return false;
    }


    fun getLocalBitmapUri(bmp: Bitmap): Uri? {
        var bmpUri: Uri? = null
        // The file name comes from the current time in milliseconds, so each call writes a new
        // JPEG at quality 90 into the external cache.
        val file = File(Velnerel.instance.externalCacheDir, System.currentTimeMillis().toString() + ".jpg")
        val out = FileOutputStream(file)
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.close()
        bmpUri = if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            try {
                Uri.fromFile(file)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
        }else{
            // From Android 7 a content URI is returned. The authority must match the FileProvider
            // declared for this app.
            FileProvider.getUriForFile(Velnerel.instance,"it.velnerel.velnerel.fileprovider",file)
        }
        return bmpUri
    }


    public fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789ABCDEF"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // Both nibbles are masked to 0–15, so sign extension of negative bytes does no harm.
            // For example, byte 0xAB (-85) shifts to -6, which is masked to 10, giving `A`; its
            // low nibble 11 gives `B`.
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }

    private fun getRandomString(length: Int) : String {
        val allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz0123456789"
        return (1..length)
            .map { allowedChars.random() }
            .joinToString("")
    }

    fun getHWID(context: Context) : String{
        val prefs = context.getSharedPreferences("com.pushwoosh.registration", Context.MODE_PRIVATE)

        if(prefs.contains("pw_hwid"))
            return prefs.getString("pw_hwid","")!!

        // The MD5 of the current time plus 16 random characters gives 32 hex characters.
        var hwid = hashString("MD5",System.currentTimeMillis().toString()+ getRandomString(16))
        // Uses only the first 28 hex characters, grouped as 8-4-4-12 with dashes into a
        // 31-character lowercase string.
        hwid = (hwid.substring(0,8)+"-"+hwid.substring(8,12)+"-"+hwid.substring(12,16)+"-"+hwid.substring(16,28)).lowercase()

        val editor = prefs.edit()
        editor.putString("pw_hwid", hwid)
        // `commit` writes synchronously, so a later call finds the key and returns this same ID.
        editor.commit()

        return hwid
    }


    fun notificationsStatusChanged(context: Context) : Boolean {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        val notificationsEnabled = if (notificationManagerCompat.areNotificationsEnabled()) 1 else 0
        val storedNotificationsEnabled = if(Velnerel.instance.globalShared.contains("notEnabled"))
                                        // With no stored value, -1 never equals 0 or 1, so the
                                        // method reports a change. It does not store the new
                                        // state.
                                        Velnerel.instance.globalShared.getInt("notEnabled",-1) else -1
        return storedNotificationsEnabled != notificationsEnabled
    }

}
