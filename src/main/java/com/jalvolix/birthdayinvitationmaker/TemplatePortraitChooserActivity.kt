/*
 * Shows the template names for the "category" intent extra in a two-column grid, using the
 * portrait adapter. The toolbar is titled after the category. onCreate reads the Profile row with
 * the highest id, and its nilavaram value decides whether the banner ad is loaded here and
 * destroyed in onDestroy. The title and template array are chosen before initViews, which builds
 * the adapter from them, and setUpViews then attaches that adapter to the RecyclerView.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.jalvolix.birthdayinvitationmaker.adapter.TemplatePortraitChooserAdapter

class TemplatePortraitChooserActivity : AppCompatActivity() {
    /**
     * Must be assigned before initViews passes it to TemplatePortraitChooserAdapter.
     */
    private lateinit var templates: Array<String>
    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: TemplatePortraitChooserAdapter? = null
    private var profile: Profile? = null
    private lateinit var adView: MaxAdView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_template)
        // A missing extra gives null, which falls to the else branches: the app name as title and
        // the birthday card templates.
        val category = intent.getStringExtra("category")
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The first query finds the highest id and the second fetches the row with that id, so
        // profile ends up as the newest Profile.
        val id = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>().id
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", id)
            .executeSingle()
        // This runs when profile is null or nilavaram differs from "kaasu"; in that case adView
        // becomes initialised here.
        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }
        if (category == "birthdaycard") {

                supportActionBar?.title = getString(R.string.birthdaycards)


        } else if (category == "birthdayinvitation") {

                supportActionBar?.title = getString(R.string.birthdayinvitation)
        } else {
                supportActionBar?.title = getString(R.string.app_name)

        }
        // Only "birthdayinvitation" selects a different array; every other value, null included,
        // uses the birthday card list.
        templates = if (category == "birthdaycard") {
            resources.getStringArray(R.array.birthdaycard_templates)
        } else if (category == "birthdayinvitation") {
            resources.getStringArray(R.array.birthdayinvitation_templates)
        } else {
            resources.getStringArray(R.array.birthdaycard_templates)
        }
        initViews()
        setUpViews()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerview)
        adapter = TemplatePortraitChooserAdapter(templates, this@TemplatePortraitChooserActivity)
    }

    private fun setUpViews() {
        setSupportActionBar(toolbar)
        // A span count of 2 puts two template cells in each grid row.
        recyclerView!!.layoutManager = GridLayoutManager(this@TemplatePortraitChooserActivity, 2)
        recyclerView!!.adapter = adapter
    }

    // Checks whether the active network uses Wi-Fi or cellular transport
    private fun checkConnectivity(context: Context): Boolean {
        // Get the ConnectivityManager
        val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Get the network's capabilities
        val network = connectivityManager.activeNetwork ?: return false
        // Both a missing active network and missing capabilities give false; a network that has
        // neither Wi-Fi nor cellular transport also gives false.
        val networkCapabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)
        return if (networkCapabilities != null) {
            // Connected over Wi-Fi or cellular
            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))

        } else {
            false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Same check as in onCreate, which alone assigns adView.
        if (profile?.nilavaram != "kaasu") {
            adView.destroy()
        }
    }
}
