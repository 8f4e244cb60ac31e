/*
 * Shows saved cards in a two-column grid, built from the .png file names found in
 * filesDir/SavedJSON. On API 24 and later the newest files come first. The newest Profile row is
 * loaded, and unless its nilavaram is "kaasu", a banner and an interstitial are loaded, with the
 * interstitial shown on back. When there are no cards, an empty message and a button appear. The
 * button leads to ProfileActivity the first time, recording "created" in SharedPreferences, and to
 * SavedProfileActivity afterwards.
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

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.activeandroid.query.Select
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.jalvolix.birthdayinvitationmaker.adapter.SavedCardsAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File
import java.util.ArrayList
import java.util.Arrays

class SavedCardsActivity : AppCompatActivity() {

    var folder_main: String = "SavedJSON"
    private var profile: Profile? = null
    private var fabcreate: FloatingActionButton? = null
    private var emptyview: TextView? = null
    private lateinit var interstitialAd: MaxInterstitialAd
    private lateinit var adView:MaxAdView
    var mSharedPreferences: SharedPreferences? = null
    private var profilecreated: String? = null
    /**
     * Holds file names only, such as "card1.png"; it is handed to SavedCardsAdapter together with
     * mImageUrls.
     */
    private val mNames = ArrayList<String>()
    private val mImageUrls = ArrayList<String>()
    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_savedcards)
        // API 30 and later hide the status bar through the insets controller; older versions fall
        // back to the fullscreen window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars())
            }
        } else {
            @Suppress("DEPRECATION") window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        val id =
            Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle()
        emptyview=findViewById(R.id.empty)
        fabcreate=findViewById(R.id.fabadd)
        // adView and interstitialAd are lateinit and set only in this branch, so every later use
        // sits behind the same check.
        if(profile?.nilavaram!="kaasu") {
            adView = findViewById(R.id.bannerAdView)
            adView.loadAd()
            interstitialAd = MaxInterstitialAd("YOUR_INTERSTITIAL_AD_UNIT_ID",this)
            interstitialAd.loadAd()
        }

        mSharedPreferences=getSharedPreferences("amprofiledata", MODE_PRIVATE)
        // Defaults to "" when the key has never been written, which sends the empty-state button
        // to ProfileActivity.
        profilecreated=mSharedPreferences?.getString("amprofilecreatedstatus","")

        initFileNames()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if(profile?.nilavaram!="kaasu") {
                    // The interstitial is shown only if it has already finished loading; either
                    // way, back closes the screen.
                    if (interstitialAd.isReady) {
                        interstitialAd.showAd()
                        finish()
                    } else {
                        finish()
                    }
                }
                else{
                    finish()
                }
            }
        })
    }

    private fun initFileNames() {
        var file_in: File? = null
        val folder = File(filesDir, folder_main)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        // Points at the same SavedJSON folder that was just created, rebuilt from its path.
        file_in = File(filesDir.toString() + "/SavedJSON")
        val fileNames = file_in.listFiles()


        // Below API 24 the files keep the order that listFiles returned, with no sorting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Newest first
            Arrays.sort(fileNames) { f1, f2 -> java.lang.Long.compare(f2.lastModified(), f1.lastModified()) }
        }


        try {
            for (file in fileNames) {
                // The match is a substring test, so "a.png" counts, and so would a name like
                // "a.png.tmp".
                if (file.name.contains(".png")){
                    mNames.add(file.name)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        initRecyclerView()
    }


    private fun initRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view)
        val recyclerViewAdapter = SavedCardsAdapter(this, mNames, mImageUrls)
        val count = recyclerViewAdapter.itemCount
        // With no cards, the grid is never attached; only the empty message and the create button
        // are shown.
        if(count==0){
            emptyview!!.visibility=View.VISIBLE
            fabcreate!!.show()
            fabcreate!!.setOnClickListener {
                if(profilecreated=="created"){
                val intent=Intent(this, SavedProfileActivity::class.java)
                startActivity(intent)
                finish()}
                else{
                    val intent=Intent(this, ProfileActivity::class.java)
                    mSharedPreferences=getSharedPreferences("amprofiledata", MODE_PRIVATE)
                    val editor=mSharedPreferences?.edit()
                    // The flag is written before ProfileActivity opens, so later taps on this
                    // button go to SavedProfileActivity.
                    editor?.putString("amprofilecreatedstatus","created")
                    editor?.apply()
                    startActivity(intent)
                    finish()
                }
            }
        }
        else{
            emptyview!!.visibility=View.GONE
            fabcreate!!.hide()
            recyclerView?.layoutManager = GridLayoutManager(this,2)
            recyclerView?.adapter = recyclerViewAdapter
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ads under the same nilavaram check that created them.
        if(profile?.nilavaram!="kaasu") {
            adView.destroy()
            interstitialAd.destroy()
        }
    }
}
