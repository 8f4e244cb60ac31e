/*
 * Shows birthday-card template thumbnails in a RecyclerView and turns a tap into a saved template
 * choice. Each array entry is a numeric string. Binding parses that string into the holder's
 * templateNumber and loads the matching WebP screenshot from the app assets with Picasso. A tap
 * writes the file name and number into the newest Profile row and saves it. It then starts
 * DeciderActivity with the file name, screenshot path and category, and closes the hosting
 * activity.
 */
package com.jalvolix.birthdayinvitationmaker.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.activeandroid.query.Select
import com.jalvolix.birthdayinvitationmaker.DeciderActivity
import com.jalvolix.birthdayinvitationmaker.Profile
import com.jalvolix.birthdayinvitationmaker.R
import com.squareup.picasso.Picasso

class BirthdayCardAdapter(
    private var logos: Array<String>,
    private val context: Context
) : RecyclerView.Adapter<BirthdayCardAdapter.TemplateHolder>() {
    private val profile: Profile

    /**
     * The inner query sorts Profile rows by id descending and takes the first, the highest id. The
     * outer query then fetches the row with that id. This runs once, so every tap edits this same
     * object.
     */
    init {
        profile = Select().from(Profile::class.java).where("id = ?", Select().from(
            Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id).executeSingle()
    }

    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set on each bind and read only inside the click listener, so a recycled holder reports
         * the number it was last bound to.
         */
        var templateNumber = 0
        var logo: ImageView = itemView.findViewById(R.id.scrollcategoryimage)

        init {
            itemView.setOnClickListener {
                val category = context.getString(R.string.catbirthdaycard)
                val filetype = context.getString(R.string.filetype)
                val filename = category + templateNumber + filetype
                val screenshot =
                    context.getString(R.string.screenfile) + context.getString(R.string.screen) + category + "/" + category + templateNumber + context.getString(
                        R.string.imagetype
                    )
                // The row is saved before the activity switch, so the chosen template is stored
                // even though this screen is finished right after.
                profile.filename = category + templateNumber + filetype
                profile.templatenumber = templateNumber
                profile.save()
                val intent = Intent(context, DeciderActivity::class.java)
                intent.putExtra("filename", filename)
                intent.putExtra("logourl", screenshot)
                intent.putExtra("categoryname", category)
                // The context must be an Activity, because the next line casts it to finish the
                // current screen once DeciderActivity has been started.
                context.startActivity(intent)
                (context as Activity).finish()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        val mInflater = LayoutInflater.from(parent.context)
        val rowItemView = mInflater.inflate(R.layout.category_item, parent, false)
        return TemplateHolder(rowItemView)
    }

    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {
        val templatenumber = logos[holder.bindingAdapterPosition]
        holder.templateNumber = templatenumber.toInt()
        val prefix = "file:///android_asset/screenshots/birthdaycard/birthdaycard"
        val extension = ".webp"
        val templateurl = prefix + templatenumber + extension
        Picasso.get().load(templateurl).into(holder.logo)
    }

    override fun getItemCount(): Int {
        // At most 5 rows: entries past the fifth are never shown, and fewer entries give fewer rows.
        return minOf(5, logos.size)
    }

    /**
     * Replaces the whole array and redraws every row; the visible count is capped again by
     * getItemCount.
     */
    fun update(templates: Array<String>) {
        logos = templates
        notifyDataSetChanged()
    }
}
