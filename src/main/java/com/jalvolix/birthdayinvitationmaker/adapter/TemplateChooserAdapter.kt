/*
 * Shows template thumbnails for the category held in the newest Profile row and routes a tap
 * either into editing or to TemplatePremiumActivity. The profile is loaded once in init.
 * onBindViewHolder reads it to pick the asset images and the premium badge, and the click handler
 * updates it before DeciderActivity starts. Templates numbered 1 to 5 always open the editor;
 * others open it only when the profile's nilavaram equals kaasu, and the badge follows the same
 * rule.
 */
package com.jalvolix.birthdayinvitationmaker.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.jalvolix.birthdayinvitationmaker.DeciderActivity
import com.jalvolix.birthdayinvitationmaker.Profile
import com.jalvolix.birthdayinvitationmaker.R
import com.jalvolix.birthdayinvitationmaker.TemplatePremiumActivity
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class TemplateChooserAdapter(
    private var templates: Array<String>,
    private val context: Context
) : RecyclerView.Adapter<TemplateChooserAdapter.TemplateHolder>() {
    /**
     * Assigned in the init block at the end of the class, which Kotlin runs during construction,
     * before any holder can read it.
     */
    private val profile: Profile

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.template_item, parent, false)
        return TemplateHolder(view)
    }

    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var template: ImageView
        var templateNumber = 0 // number of the template this holder shows
        var premiumicon: ImageView

        init {
            template = itemView.findViewById(R.id.template)
            premiumicon = itemView.findViewById(R.id.premiumicon)
            // templateNumber is read when the tap happens, so it reflects the last bind of this
            // recycled holder.
            itemView.setOnClickListener {
                if (profile.nilavaram == "kaasu") {
                    val filename = profile.filename
                    val screenfile =
                        context.getString(R.string.screenfile) + context.getString(R.string.screen) + filename + "/" + filename + templateNumber + context.getString(
                            R.string.imagetype
                        )
                    val jsonfile = filename + templateNumber + context.getString(R.string.filetype)
                    // Before saving, filename holds the category name; afterwards it holds the
                    // chosen template's file name, e.g. category kids and template 3 give kids3
                    // followed by the filetype string.
                    profile.filename = filename + templateNumber + context.getString(R.string.filetype)
                    profile.templatenumber = templateNumber
                    profile.save()
                    val intent = Intent(context, DeciderActivity::class.java)
                    intent.putExtra("filename", jsonfile)
                    intent.putExtra("logourl", screenfile)
                    intent.putExtra("categoryname", filename)
                    context.startActivity(intent)
                    (context as Activity).finish()
                } else when (templateNumber) {
                    1, 2, 3, 4, 5 -> {
                        val filename = profile.filename
                        val screenfile =
                            context.getString(R.string.screenfile) + context.getString(R.string.screen) + filename + "/" + filename + templateNumber + context.getString(
                                R.string.imagetype
                            )
                        val jsonfile = filename + templateNumber + context.getString(R.string.filetype)
                        profile.filename = filename + templateNumber + context.getString(R.string.filetype)
                        profile.templatenumber = templateNumber
                        profile.save()
                        val intent = Intent(context, DeciderActivity::class.java)
                        intent.putExtra("filename", jsonfile)
                        intent.putExtra("logourl", screenfile)
                        intent.putExtra("categoryname", filename)
                        context.startActivity(intent)
                        (context as Activity).finish()
                    }
                    else -> {
                        val intent = Intent(context, TemplatePremiumActivity::class.java)
                        context.startActivity(intent)
                        (context as Activity).finish()
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {
        // Entries must be numeric strings, because toInt throws NumberFormatException otherwise.
        holder.templateNumber = templates[holder.bindingAdapterPosition].toInt()
        val filename = profile.filename
        val screenfile =
            "file:///android_asset/screenshots/" + filename + "/" + filename + templates[holder.bindingAdapterPosition] + ".webp"
        // Thumbnails come from assets at screenshots/<category>/<category><number>.webp, e.g.
        // screenshots/kids/kids3.webp.
        Picasso.get().load(screenfile)
            .into(holder.template)
        // The badge is hidden for every template under kaasu; otherwise it shows only for numbers
        // outside 1 to 5, matching the click rule.
        if (profile.nilavaram == "kaasu") {
            holder.premiumicon.visibility = View.INVISIBLE
        } else {
            when (holder.templateNumber) {
                1, 2, 3, 4, 5 -> holder.premiumicon.visibility = View.INVISIBLE
                else -> holder.premiumicon.visibility = View.VISIBLE
            }
        }
    }

    override fun getItemCount(): Int = templates.size

    /**
     * notifyDataSetChanged rebinds every row, since the whole array is swapped.
     */
    fun update(templates: Array<String>) {
        this.templates = templates
        notifyDataSetChanged()
    }

    /**
     * Reads an app-private file through openFileInput and joins its lines with no separators, so
     * line breaks are dropped; returns an empty string if the file is missing or unreadable.
     */
    private fun getJsonDataFromInternalStorage(myfilename: String): String {
        var json = ""
        var fis: InputStream? = null
        try {
            fis = context.openFileInput(myfilename)
            if (fis != null) {
                val isr = InputStreamReader(fis)
                val bufferedReader = BufferedReader(isr)
                val sb = StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                json = sb.toString()
            }
        } catch (fileNotFound: FileNotFoundException) {
            // Errors are only logged, which leaves json empty.
            Log.e("filecheck", "File not found: $fileNotFound")
        } catch (ioException: IOException) {
            Log.e("filecheck", "Can not read file: $ioException")
        } finally {
            // The stream is closed on every path, and a failure to close is only printed.
            if (fis != null) {
                try {
                    fis.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return json
    }

    init {
        // uses the most recently created profile
        val profileid = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        // The profile is fetched a second time by the id found above, that is, the row with the
        // largest id.
        profile =
            Select().from(Profile::class.java).where("id = ?", profileid).executeSingle<Profile>()
    }
}
