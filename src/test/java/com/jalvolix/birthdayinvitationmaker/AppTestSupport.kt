package com.jalvolix.birthdayinvitationmaker

import android.app.Activity
import android.content.Intent
import android.database.DatabaseUtils
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.Model
import com.activeandroid.query.Select
import com.squareup.picasso.PicassoProvider
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/** Helpers the tests share: the app as Robolectric starts it, and its newest Profile row. */
object AppTestSupport {
    /** Creates Picasso's provider, which Robolectric does not create from the manifest. */
    fun providers() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // FileProvider keeps each authority's roots in a static cache: forget the last test's files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** Starts the activity that [from] last started, the way Android would. */
    @Suppress("UNCHECKED_CAST")
    fun started(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The active network, with INTERNET and, when [validated], VALIDATED. */
    fun network(validated: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The class name of the activity that [from] started last. */
    fun nextStarted(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    /** Opens the photo chooser with [open], picks a picture there, then lets the crop replacement answer. */
    fun pickPhoto(activity: Activity, open: () -> Unit) {
        open()
        val chooser = shadowOf(activity).nextStartedActivityForResult
        val picked = File(activity.cacheDir, "picked.jpg")
        picked.outputStream().use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val crop = shadowOf(activity).nextStartedActivityForResult
        assertEquals(203, crop.requestCode)
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
    }

    /** The item view at [position], scrolled into the grid. */
    fun holderAt(grid: RecyclerView, position: Int): View {
        grid.scrollToPosition(position)
        idle()
        grid.measure(0, 0)
        grid.layout(0, 0, grid.width, grid.height)
        return grid.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun newestProfile(): Profile = Select().from(Profile::class.java).orderBy("id DESC").executeSingle()

    fun profileRows(): Long = DatabaseUtils.queryNumEntries(Model.database(Profile::class.java), "birthdaycardsprofile")

    /** A saved profile, as the app keeps it, with the given premium status. */
    fun profile(nilavaram: String, name: String = "Asha"): Profile =
        Profile(name = name, nilavaram = nilavaram).also { it.save() }
}
