/*
 * Lists nearby users as rows with an avatar, the first word of the first name and a distance. Each
 * row's view carries its User as the tag. One shared click listener reads that tag and opens the
 * user's contact profile, but only when isClickAllowed from the base adapter returns true.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.location.Location
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.openContactProfile

class NearbyAdapter(private val context: Context, private var users: List<User>, private val location: Location?,
                    private val glideRequestManager: RequestManager) : ClickDebounceAdapter<RecyclerView.ViewHolder>() {

    /**
     * Pixel size used as both the width and height of avatar loads.
     */
    private var avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_big)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            createItemViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as NearbyViewHolder, position)
    }

    fun bindItem(holder: NearbyViewHolder, position: Int) {
        val user = users[position]
        // Show only the first word of the first name
        val firstName = user.firstName!!
        val first_space = firstName.indexOf(' ')
        // A first_space of -1 (no space) or 0 (leading space) keeps the whole name. "Anna Maria"
        // shows "Anna", and " Anna" shows " Anna".
        val actualName = firstName.subSequence(0, if (first_space < 1) firstName.length else first_space)
        holder.nearbyNameText.text = actualName
        ViewUtils.loadAvatarWithPlaceholder(glideRequestManager, holder.nearbyUserImage, user.fullName, user.profilePhotoUrl,
                avatarSize,
                avatarSize)
        // The listener reads the User from this tag rather than from a position.
        holder.itemView.tag = users[position]
        holder.itemView.setOnClickListener(itemClickListener)

        val userLocation = Location("")
        userLocation.latitude = user.lat
        userLocation.longitude = user.lng

        // Cleared first, so a recycled row starts empty before showDistance fills it from
        // user.distance.
        holder.nearbyDistanceText.text = ""
        holder.nearbyDistanceText.showDistance(user.distance)
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): NearbyViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_nearby, parent, false)
        return NearbyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * findViewById is used without !!, so these fields are platform types that are not checked at
     * inflation.
     */
    class NearbyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nearbyUserImage = itemView.findViewById<AvatarView>(R.id.contactAvatar)
        val nearbyNameText = itemView.findViewById<TextView>(R.id.nameText)
        val nearbyDistanceText = itemView.findViewById<TextView>(R.id.nearbyDistanceText)
        val row = itemView.findViewById<LinearLayout>(R.id.rowFriend)
    }

    /**
     * A single listener instance is shared by all rows.
     */
    private var itemClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (!isClickAllowed())
                return

            val user = v?.tag as User
            openContactProfile(context, user._id)
        }
    }
}
