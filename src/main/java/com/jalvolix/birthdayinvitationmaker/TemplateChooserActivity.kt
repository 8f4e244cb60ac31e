/*
 * Shows a two-column grid of template names for the category passed in the "category" intent
 * extra, and titles the toolbar to match. onCreate loads the newest Profile row and checks its
 * nilavaram field to decide whether to find and load the banner ad. It then picks the title and
 * the string array, and only after that calls initViews and setUpViews, because the adapter is
 * built from templates. onDestroy repeats the nilavaram check, so adView is touched only when
 * onCreate assigned it.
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
import com.jalvolix.birthdayinvitationmaker.adapter.TemplateChooserAdapter

class TemplateChooserActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before initViews runs, because the adapter constructor reads it there.
     */
    private lateinit var templates: Array<String>
    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: TemplateChooserAdapter? = null
    private var profile: Profile? = null
    private lateinit var adView: MaxAdView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_template)
        // This may be null when the extra is absent; null matches neither category and falls
        // through to the default branches below.
        val category = intent.getStringExtra("category")
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Ordering by id descending makes executeSingle return the row with the highest id; only
        // its id is kept, and the full row is loaded again below.
        val id = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>().id
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", id)
            .executeSingle()
        // A null profile also passes this test, since null is not equal to "kaasu", so the ad is
        // loaded in that case too.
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
        // Any other category, including null, gets the birthday card templates, while the title
        // above falls back to the app name.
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
        adapter = TemplateChooserAdapter(templates, this@TemplateChooserActivity)
    }

    private fun setUpViews() {
        setSupportActionBar(toolbar)
        // Lays the templates out two per row.
        recyclerView!!.layoutManager = GridLayoutManager(this@TemplateChooserActivity, 2)
        recyclerView!!.adapter = adapter
    }

    // Checks whether the active network uses Wi-Fi or cellular transport
    private fun checkConnectivity(context: Context): Boolean {
        // Get the ConnectivityManager
        val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Get the network's capabilities
        val network = connectivityManager.activeNetwork ?: return false
        // The result is false when there is no active network or no capabilities for it, and also
        // for transports other than Wi-Fi and cellular.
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
        // This must stay identical to the test in onCreate, because adView is lateinit and is
        // assigned only when that test holds.
        if (profile?.nilavaram != "kaasu") {

            adView.destroy()
        }
    }

}
