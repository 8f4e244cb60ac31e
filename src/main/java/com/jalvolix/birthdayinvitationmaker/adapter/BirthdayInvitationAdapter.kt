/*
 * Lists birthday-invitation template thumbnails and records the one the user taps. Binding turns
 * each numeric string in the array into the holder's templateNumber and loads the matching WebP
 * preview from the assets folder through Picasso. The click listener builds a file name and a
 * screenshot path from category strings plus that number. It stores the name and number on the
 * most recent Profile row and hands them to DeciderActivity. Finally it finishes the activity that
 * hosts the list.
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

class BirthdayInvitationAdapter(
    private var logos: Array<String>,
    private val context: Context
) : RecyclerView.Adapter<BirthdayInvitationAdapter.TemplateHolder>() {
    private val profile: Profile

    /**
     * Two queries run. The first finds the Profile with the largest id, and the second reloads the
     * row with that id. The result is kept for the adapter's lifetime and shared by all holders.
     */
    init {
        profile = Select().from(Profile::class.java).where("id = ?", Select().from(
            Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        ).executeSingle()
    }

    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Written by onBindViewHolder and read only when the row is clicked, so it always matches
         * the position the holder last showed.
         */
        var templateNumber = 0
        var logo: ImageView

        init {
            logo = itemView.findViewById(R.id.scrollcategoryimage)
            itemView.setOnClickListener {
                val category = context.getString(R.string.catbirthdayinvitation)
                val filetype = context.getString(R.string.filetype)
                // The same category, number and file type string is both sent as the "filename"
                // extra and stored on the profile. The screenshot path nests
                // category/category+number under the screenfile and screen prefixes.
                val filename = category + templateNumber + filetype
                val screenshot =
                    context.getString(R.string.screenfile) + context.getString(R.string.screen) + category + "/" + category + templateNumber + context.getString(
                        R.string.imagetype
                    )
                profile.filename = category + templateNumber + filetype
                profile.templatenumber = templateNumber
                // Saved before starting the next screen, because the current activity is finished
                // at the end of this listener.
                profile.save()
                val intent = Intent(context, DeciderActivity::class.java)
                intent.putExtra("filename", filename)
                intent.putExtra("logourl", screenshot)
                intent.putExtra("categoryname", category)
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
        val prefix = "file:///android_asset/screenshots/birthdayinvitation/birthdayinvitation"
        val extension = ".webp"
        val templateurl = prefix + templatenumber + extension
        Picasso.get().load(templateurl).into(holder.logo)
    }

    override fun getItemCount(): Int {
        // At most 5 rows: only the first five entries are bound, and fewer entries give fewer rows.
        return minOf(5, logos.size)
    }

    /**
     * Swaps in a new template array and notifies a full data change, so all visible rows are
     * rebound.
     */
    fun update(templates: Array<String>) {
        logos = templates
        notifyDataSetChanged()
    }
}
