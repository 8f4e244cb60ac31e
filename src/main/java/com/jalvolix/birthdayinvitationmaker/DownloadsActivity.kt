/*
 * Lists the files in the Downloads folder of the app's internal storage as a two-column grid,
 * newest first. When the folder is empty, it shows an empty message and a create button instead.
 * onCreate hides the status bar, reads the newest Profile to decide whether to load a banner, and
 * reads a profile-created flag from shared preferences. It then calls initFileNames, which fills
 * mNames and passes it to initRecyclerView. The create button opens the saved-profile screen once
 * the flag reads "created"; otherwise it sets the flag and opens the profile screen.
 */
package com.jalvolix.birthdayinvitationmaker

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.jalvolix.birthdayinvitationmaker.adapter.DownloadsRecyclerAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.ArrayList
import java.util.Comparator

class DownloadsActivity : AppCompatActivity() {
    private var recyclerView: RecyclerView? = null
    private val mNames = ArrayList<String>()
    private val mImageUrls = ArrayList<String>()
    private lateinit var emptyview: TextView
    private lateinit var fabcreate: FloatingActionButton
    var folder_main = "Downloads"
    private var profilecreated: String? = null
    var mSharedPreferences: SharedPreferences? = null
    private lateinit var adView: MaxAdView
    private var profile: Profile? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)
        // API 30 and later hide the status bar through the insets controller. Older versions fall
        // back to the full-screen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        val id = Select()
            .from(Profile::class.java)
            .orderBy("id DESC")
            .executeSingle<Profile>().id
        profile = Select()
            .from(Profile::class.java)
            .where("id = ?", id)
            .executeSingle()
        emptyview = findViewById(R.id.empty)
        fabcreate = findViewById(R.id.fabadd)
        // The banner is loaded only when nilavaram is not "kaasu". onDestroy repeats this check
        // because adView is lateinit and is assigned only here.
        if (profile?.nilavaram != "kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
        }
        mSharedPreferences = getSharedPreferences("amprofiledata", MODE_PRIVATE)
        // Defaults to an empty string when the flag was never saved, which sends the create button
        // to ProfileActivity.
        profilecreated = mSharedPreferences?.getString("amprofilecreatedstatus", "")
        initFileNames()
    }

    private fun initFileNames() {
        // Creates the folder if it is missing, so the listing below reads an existing directory.
        val dir = File(filesDir, folder_main)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val path = filesDir.toString() + "/Downloads"
        val directory = File(path)
        val files = directory.listFiles()
        // Newest files first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            files.sortWith(Comparator.comparingLong { f: File -> f.lastModified() }.reversed())
        }
        // If copying the names throws, the exception is printed and mNames keeps whatever names
        // were already added.
        try {
            for (file in files) {
                mNames.add(file.name)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view)
        val adapter = DownloadsRecyclerAdapter(this, mNames, mImageUrls)
        // A zero item count shows the empty message and the create button. Otherwise the grid is
        // shown and the button is hidden.
        if (adapter.itemCount == 0) {
            emptyview.visibility = View.VISIBLE
            fabcreate.show()
            fabcreate.setOnClickListener {
                if (profilecreated == "created") {
                    val intent = Intent(this@DownloadsActivity, SavedProfileActivity::class.java)
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this@DownloadsActivity, ProfileActivity::class.java)
                    // The flag is written before leaving this screen, so later visits read
                    // "created" and take the SavedProfileActivity path. apply saves in the
                    // background.
                    mSharedPreferences = getSharedPreferences("amprofiledata", MODE_PRIVATE)
                    val editor = mSharedPreferences?.edit()
                    editor?.putString("amprofilecreatedstatus", "created")
                    editor?.apply()
                    startActivity(intent)
                    finish()
                }
            }
        } else {
            emptyview.visibility = View.GONE
            fabcreate.hide()
            recyclerView?.layoutManager = GridLayoutManager(this, 2)
            recyclerView?.adapter = adapter
        }
    }

    /**
     * Uses the same nilavaram check as onCreate, so the lateinit banner is destroyed only if it
     * was assigned.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (profile?.nilavaram != "kaasu") {
            adView.destroy()
        }
    }
}
