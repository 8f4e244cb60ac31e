/*
 * Shows saved invitation cards as a list of thumbnails from the SavedJSON folder under the app's
 * files directory, with each card's name and last-modified time. Tapping a row opens
 * DeciderSavedActivity for that card and finishes the host activity. A long press offers to delete
 * the card's PNG and then restarts SavedCardsActivity instead of updating the list in place.
 * Holder creation shares the notification flag and preference with showDeleteDialog, so a one-time
 * hint about deleting appears at most once per adapter until its OK button is tapped.
 */
package com.jalvolix.birthdayinvitationmaker.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.jalvolix.birthdayinvitationmaker.DeciderSavedActivity
import com.jalvolix.birthdayinvitationmaker.R
import com.jalvolix.birthdayinvitationmaker.SavedCardsActivity
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

/**
 * mImageNames holds file names inside SavedJSON, including the .png suffix; it alone sets the row
 * count, and every path below is built from it.
 */
class SavedCardsAdapter(
    private val mContext: Context,
    private var mImageNames: java.util.ArrayList<String>,
    private var mImages: java.util.ArrayList<String>,
) : RecyclerView.Adapter<SavedCardsAdapter.ViewHolder>() {

    private var notificationsharedpreference: SharedPreferences? = null
    /**
     * Several holders are created in one layout pass, and this per-adapter flag keeps each of them
     * from opening its own dialog; it starts false again for every new adapter.
     */
    private var deletenotificationshown = false

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.savedcards_list_item,
            viewGroup,
            false
        )
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = mImageNames.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var image: ImageView
        lateinit var imageName: TextView
        lateinit var fileDate: TextView
        lateinit var parentLayout: RelativeLayout

        init {
            image = itemView.findViewById(R.id.image)
            imageName = itemView.findViewById(R.id.image_name)
            fileDate = itemView.findViewById(R.id.filedate)
            parentLayout = itemView.findViewById(R.id.parent_layout)
            // This check runs every time a holder is created. Until OK is tapped, the list opens
            // the dialog once.
            notificationsharedpreference =
                mContext.getSharedPreferences("deletenotification", Context.MODE_PRIVATE)
            // A missing key reads as notshown, so on a fresh install the hint appears.
            if (!deletenotificationshown && notificationsharedpreference?.getString(
                    "deletenotificationstatus",
                    "notshown"
                ).equals("notshown")
            ) {
                deletenotificationshown = true
                showDeleteDialog(mContext)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Dropping Picasso's memory entry for this path and skipping its caches makes an edited
        // card's new image show instead of a stale copy.
        Picasso.get().invalidate(File(mContext.filesDir.absolutePath + "/SavedJSON/" + mImageNames.get(holder.bindingAdapterPosition)))
        Picasso.get().load(File(mContext.filesDir.absolutePath + "/SavedJSON/" + mImageNames.get(holder.bindingAdapterPosition)))
            .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
            .into(holder.image)

        val file = File(mContext.filesDir.absolutePath + "/SavedJSON/" + mImageNames.get(holder.bindingAdapterPosition))
        // For a name such as party.png, the JSON read is SavedJSON/party.json.
        val jsonContents: String? = getJsonDataFromInternalStorage(mImageNames.get(holder.bindingAdapterPosition).replace("png", "json"))

        val mSimpleDateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm")
        mSimpleDateFormat.timeZone = TimeZone.getDefault()
        // The date comes from the PNG's modification time, shown as day/month/year with 24-hour
        // time in the device's time zone.
        val date = mSimpleDateFormat.format(Date(file.lastModified()))

        holder.imageName.text = mImageNames.get(holder.bindingAdapterPosition).replace(".png", "")
        holder.fileDate.text = date
        holder.parentLayout.setOnClickListener {
            try {

                val intent = Intent(mContext, DeciderSavedActivity::class.java)
                // The extra is the card name without .png, e.g. party for party.png.
                intent.putExtra("jsonfilename", mImageNames.get(holder.bindingAdapterPosition).replace(".png", ""))
                mContext.startActivity(intent)

                (mContext as Activity).finish()
            } catch (e: Exception) {
                // The catch also covers the cast to Activity, which runs after the new activity
                // has already been started.
                e.printStackTrace()
            }
        }


    // Returning true at the end marks the long press as handled, so the row's click listener does
    // not also fire.
    holder.itemView.setOnLongClickListener {
        val builder = AlertDialog.Builder(
            mContext
        )

        (builder.setMessage(R.string.deletecard)
            .setCancelable(false)
            .setPositiveButton(
                R.string.yes,
                DialogInterface.OnClickListener { di, i ->
                    val deletefile =
                        File(mContext.filesDir.absolutePath + "/SavedJSON/" + mImageNames[holder.bindingAdapterPosition])


                    // Only the PNG is removed, and the position is read when Yes is tapped, not
                    // when the dialog opens.
                    if (deletefile.exists()) {
                        deletefile.delete()
                    }
                    // The list is refreshed by starting SavedCardsActivity anew and finishing this
                    // one, rather than by notifying the adapter.
                    val intent = Intent(mContext, SavedCardsActivity::class.java)
                    mContext.startActivity(intent)
                    Toast.makeText(
                        mContext,
                        R.string.card_delete_success,
                        Toast.LENGTH_LONG
                    ).show()
                    (mContext as Activity).finish()
                })
            .setNegativeButton(
                R.string.no,
                DialogInterface.OnClickListener { di, id ->
                    di.cancel()
                }))
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
        true
    }
    }

    /**
     * Only the OK button records the hint as seen; closing the dialog another way leaves notshown
     * stored, so the next adapter shows it again.
     */
    fun showDeleteDialog(context: Context) {

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.deletenotification)
        val okaybutton = dialog.findViewById<Button>(R.id.okaybutton)
        okaybutton.setOnClickListener {
            val sharedPref = context.getSharedPreferences(
                "deletenotification",
                Context.MODE_PRIVATE
            )
            val editor = sharedPref.edit()
            editor.putString("deletenotificationstatus", "shown")
            editor.apply()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Returns the whole file as UTF-8 text, or null if it is missing or unreadable, since
     * FileNotFoundException is an IOException.
     */
    fun getJsonDataFromInternalStorage(myfilename: String): String? {
        var json: String? = null
        try {
            val file = File(mContext.filesDir.absolutePath + "/SavedJSON/" + myfilename)
            val fis: InputStream = FileInputStream(file)
            // The buffer is sized from available() and filled by a single read call.
            val size = fis.available()
            val buffer = ByteArray(size)
            fis.read(buffer)
            fis.close()
            json = String(buffer, Charset.forName("UTF-8"))
        } catch (ex: java.io.IOException) {
            ex.printStackTrace()
            return null
        }
        return json
    }

}
