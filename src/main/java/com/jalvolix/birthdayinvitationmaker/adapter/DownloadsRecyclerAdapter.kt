/*
 * Lists the files kept in the app's private Downloads folder, one row per name in mImageNames.
 * Binding rebuilds each file's path from filesDir plus the name. It fills the row with the name, a
 * size string from Utils.getFileSize and the last-modified time. Names ending in .png or .jpeg
 * also get pixel dimensions and a Picasso preview of the file; every other name shows the pdf
 * drawable and no dimensions. Tapping a row opens ShowActivity with that file name and finishes
 * the hosting activity.
 */
package com.jalvolix.birthdayinvitationmaker.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvolix.birthdayinvitationmaker.R
import com.jalvolix.birthdayinvitationmaker.ShowActivity
import com.jalvolix.birthdayinvitationmaker.Utils
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

class DownloadsRecyclerAdapter(
    private val mContext: Context, private var mImageNames: ArrayList<String>,
    private var mImages: ArrayList<String>
) : RecyclerView.Adapter<DownloadsRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.downloads_list_item, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // With inJustDecodeBounds set, decodeFile reads only the image header and fills outHeight
        // and outWidth without allocating pixels. When the file cannot be decoded they are -1,
        // which the non-image branch hides.
        val bmOptions = BitmapFactory.Options()
        bmOptions.inJustDecodeBounds = true
        val myFile =
            File(mContext.getFilesDir().getAbsolutePath() + ("/Downloads/") + mImageNames[holder.bindingAdapterPosition])
        val pictureName = myFile.toString()
        BitmapFactory.decodeFile(pictureName, bmOptions)
        val pictureHeight = bmOptions.outHeight.toString()
        val pictureWidth = bmOptions.outWidth.toString()
        // Height comes first, so an image 1080 wide and 1920 high is shown as "1920 x 1080".
        val fileDimensions = "$pictureHeight x $pictureWidth"

        val downloadFile =
            File((mContext.getFilesDir().getAbsolutePath() + ("/Downloads/")) + mImageNames[holder.bindingAdapterPosition])

        // File.length() returns 0 for a missing file, as lastModified() does, so a vanished file
        // shows zero size and the epoch time rather than failing.
        val file_size = downloadFile.length()

        val fileName = mImageNames[holder.bindingAdapterPosition]
        val finalfilesize = Utils.getFileSize(file_size)
        // Formats the time in the device's default time zone as day/month/year with 24-hour time.
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        sdf.timeZone = TimeZone.getDefault()
        val dateCreated = sdf.format(Date(downloadFile.lastModified()))
        holder.imageName.text = mImageNames[holder.bindingAdapterPosition]
        holder.fileSize.text = finalfilesize
        holder.fileDate.text = dateCreated
        // The match is on the exact suffix, so only .png and .jpeg names get a real preview and
        // dimensions. Any other suffix falls through to the pdf icon with blank dimensions.
        if (fileName.endsWith(".png")) {
            holder.fileDimensions.text = fileDimensions
            Picasso.get().load(File((mContext.getFilesDir().getAbsolutePath() + ("/Downloads/")) + mImageNames[holder.bindingAdapterPosition])).into(holder.image)
        } else if (fileName.endsWith(".jpeg")) {
            holder.fileDimensions.text = fileDimensions
            Picasso.get().load(File((mContext.getFilesDir().getAbsolutePath() + ("/Downloads/")) + mImageNames[holder.bindingAdapterPosition])).into(holder.image)
        } else {
            holder.fileDimensions.text = ""
            Picasso.get().load(R.drawable.pdf).into(holder.image)
        }
        // A new listener is set on every bind. It reads bindingAdapterPosition at tap time, so it
        // opens the row's current name. The catch only prints errors, such as a ClassCastException
        // when mContext is not an Activity, which arises after ShowActivity has already started.
        holder.parentLayout.setOnClickListener {
            try {
                val intent = Intent(mContext, ShowActivity::class.java)
                intent.putExtra("filename", mImageNames[holder.bindingAdapterPosition])
                mContext.startActivity(intent)
                (mContext as Activity).finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The row count is the size of the names list; each row is bound from a name at its position.
     */
    override fun getItemCount(): Int {
        return mImageNames.size
    }

    /**
     * Finds each row's views once when the row is inflated, so binding only sets their contents.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: ImageView
        var imageName: TextView
        var fileSize: TextView
        var fileDimensions : TextView
        var fileDate: TextView
        var parentLayout: RelativeLayout

        init {
            image = itemView.findViewById(R.id.image)
            imageName = itemView.findViewById(R.id.image_name)
            fileSize = itemView.findViewById(R.id.filesize)
            fileDimensions = itemView.findViewById(R.id.filedimensions)
            fileDate = itemView.findViewById(R.id.filedate)
            parentLayout = itemView.findViewById(R.id.parent_layout)
        }
    }

    companion object {
        private const val TAG = "RecyclerViewAdapter"
    }
}
