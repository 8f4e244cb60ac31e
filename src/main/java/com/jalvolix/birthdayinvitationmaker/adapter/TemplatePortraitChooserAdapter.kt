/*
 * Displays portrait template thumbnails in a RecyclerView and routes a tap on one to the next
 * screen. Each item is a numeric string from `templates`. Its thumbnail path is built from the
 * `filename` of the newest Profile row, which is loaded once when the adapter is created. A tap on
 * an allowed template writes the chosen file name and number back into that Profile, starts
 * DeciderActivity and finishes the host Activity. Any other tap opens
 * TemplatePortraitPremiumActivity instead.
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
import com.jalvolix.birthdayinvitationmaker.TemplatePortraitPremiumActivity
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class TemplatePortraitChooserAdapter(private var templates: Array<String>,private val context: Context) : RecyclerView.Adapter<TemplatePortraitChooserAdapter.TemplateHolder>() {

    /**
     * Caches the two image views, and sets one click listener per item view that reads
     * `templateNumber` at tap time, so it always acts on the number from the latest bind.
     */
    inner class TemplateHolder(itemView: View) : RecyclerView.ViewHolder(itemView)  {
        var template : ImageView
        var premiumicon : ImageView
        init {
            template = itemView.findViewById(R.id.template)
            premiumicon = itemView.findViewById(R.id.premiumicon)
            itemView.setOnClickListener {
                // A `nilavaram` of "kaasu" allows every template; otherwise only the numbers
                // listed below are allowed.
                if(profile.nilavaram.equals("kaasu")){
                    val categoryname = profile.filename
                    // `tmpname` is the same string that is stored into `profile.filename` two
                    // lines later, so the extra and the saved row agree.
                    val tmpname = categoryname + (this.templateNumber).toString() + context.getString(R.string.filetype)
                    val tmpurl = context.getString(R.string.screenfile) + context.getString(R.string.screen) + categoryname + "/" + categoryname + this.templateNumber + context.getString(R.string.imagetype)
                    profile.filename = categoryname +this.templateNumber + context.getString(R.string.filetype)
                    profile.templatenumber = this.templateNumber
                    profile.save()

                    val intent = Intent(context,DeciderActivity::class.java)
                    intent.putExtra("filename", tmpname)
                    intent.putExtra("logourl",tmpurl)
                    intent.putExtra("categoryname",categoryname)
                    // The cast below requires the adapter's context to be an Activity; any other
                    // Context throws ClassCastException after the new screen has been started.
                    context.startActivity(intent)
                    (context as Activity).finish()

                }else {
                    // This set of fifteen numbers must stay identical to the one in
                    // onBindViewHolder, or the icon shown will not match what a tap does.
                    if (this.templateNumber == 1 || this.templateNumber == 2 || this.templateNumber == 3 ||this.templateNumber == 4 || this.templateNumber == 5 ||this.templateNumber == 11 || this.templateNumber == 14 ||this.templateNumber == 22 || this.templateNumber == 29 ||this.templateNumber == 36 || this.templateNumber == 47 ||this.templateNumber == 50 || this.templateNumber == 55 ||this.templateNumber == 64 || this.templateNumber == 67) {
                        val categoryname = profile.filename
                        val tmpname = categoryname + (this.templateNumber).toString() + context.getString(R.string.filetype)
                        val tmpurl =  context.getString(R.string.screenfile) + context.getString(R.string.screen) +categoryname + "/" + categoryname + this.templateNumber + context.getString(R.string.imagetype)
                        profile.filename = categoryname +this.templateNumber + context.getString(R.string.filetype)
                        profile.templatenumber = this.templateNumber
                        profile.save()
                        val intent = Intent(context, DeciderActivity::class.java)
                        intent.putExtra("filename", tmpname)
                        intent.putExtra("logourl", tmpurl)
                        intent.putExtra("categoryname", categoryname)
                        context.startActivity(intent)
                        (context as Activity).finish()
                    } else {
                        // No extras are passed and the Profile is left unchanged when a listed
                        // template is not chosen.
                        val intent = Intent(context, TemplatePortraitPremiumActivity::class.java)
                        context.startActivity(intent)
                        (context as Activity).finish()
                    }
                }
            }

        }
        /**
         * Starts at 0, which is outside the listed set, until onBindViewHolder assigns the real
         * number.
         */
        var templateNumber: Int = 0
    }

    private val profile : Profile

    // Constructor of the class
    init {
        // orderBy "id DESC" makes executeSingle return the row with the highest id; that id is
        // then used to fetch the row kept in `profile`.
        val id = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>().id
        profile = Select().from(Profile::class.java).where("id = ?", id).executeSingle<Profile>()
    }

    // Called when the ViewHolder is created
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateHolder {
        // Inflates without attaching (false), because RecyclerView attaches the view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.portrait_template_item, parent, false)
        return TemplateHolder(itemView)
    }



    override fun onBindViewHolder(holder: TemplateHolder, position: Int) {

        // Each entry must parse as an Int, or toInt throws NumberFormatException during binding.
        val t = templates[holder.bindingAdapterPosition]
        holder.templateNumber=t.toInt()
        val fn = profile.filename
        val mImageName =  "screenshots/" +fn+"/"+fn    + t+".webp"
        val shot = "file:///android_asset/$mImageName"
        Picasso.get()
            .load(shot)
            .into(holder.template)

            // The icon is hidden exactly when a tap on this item would go to DeciderActivity.
            if(profile.nilavaram.equals("kaasu")){

                holder.premiumicon.visibility = View.INVISIBLE
            }
            else{
                if(holder.templateNumber == 1 || holder.templateNumber == 2 || holder.templateNumber == 3 ||holder.templateNumber == 4 || holder.templateNumber == 5 ||holder.templateNumber == 11 || holder.templateNumber == 14 ||holder.templateNumber == 22 || holder.templateNumber == 29 ||holder.templateNumber == 36 || holder.templateNumber == 47 ||holder.templateNumber == 50 || holder.templateNumber == 55 ||holder.templateNumber == 64 || holder.templateNumber == 67) {
                    holder.premiumicon.visibility = View.INVISIBLE
                }
                else{
                    holder.premiumicon.visibility = View.VISIBLE

                }
            }



    }

    // This method returns the number of items present in the list
    override fun getItemCount(): Int {
        return templates.size
    }


    /**
     * Replaces the whole array, and notifyDataSetChanged makes every visible row rebind, so
     * numbers and thumbnails refresh together.
     */
    fun update(templates: Array<String>) {
        this.templates = templates
        notifyDataSetChanged()
    }

    /**
     * Reads a file from the app's private storage via openFileInput and returns its text. It
     * returns an empty string when the file is missing or a read fails, logging the cause under
     * "filecheck".
     */
    private fun getJsonDataFromInternalStorage(myfilename: String): String {
        var ret = ""

        var inputStream: InputStream? = null
        try {
            inputStream = context.openFileInput(myfilename)

            if (inputStream != null) {
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                var receiveString: String? = ""
                val stringBuilder = StringBuilder()

                // The lambda assigns readLine's result and returns it, so the loop stops at end of
                // stream. Line breaks are dropped, so lines are joined with no separator.
                while ({ receiveString = bufferedReader.readLine(); receiveString }() != null) {
                    stringBuilder.append(receiveString)
                }

                ret = stringBuilder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("filecheck", "File not found: " + e.toString())
        } catch (e: IOException) {
            Log.e("filecheck", "Can not read file: " + e.toString())
        } finally {
            // Closes the stream in finally so it is released whether reading succeeded or threw.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        return ret
    }


}
