/*
 * Static view helpers for showing the app's custom toast and for binding user avatars, names and
 * verified badges. Each avatar method first clears the view and cancels any pending Glide request
 * on it, so a recycled view never shows an earlier image. It then either falls back to a
 * name-based avatar when the photo URL is empty or invalid, or hands the URL to the imported
 * AvatarView loadAvatar extension. bindUser builds on these, choosing a photo, a gender drawable
 * or a username-only layout from the user's availability and the adaptive flag.
 */
package com.ixmevo.eyesup.utils

import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadAvatar
import com.ixmevo.eyesup.utils.format.show
import org.jetbrains.anko.imageResource

class ViewUtils {

    companion object {

        fun showToast(
                activity: BaseActivity,
                message: String,
                success: Boolean
        ) {
            // Does nothing for an empty message or an inactive activity, so no toast appears over
            // a closing screen.
            if (!TextUtils.isEmpty(message) && activity.isActivityActive()) {
                val layout: View = activity.layoutInflater.inflate(
                        R.layout.layout_toast,
                        activity.findViewById<ViewGroup>(R.id.toastContainer)
                )
                val messageView = layout.findViewById<View>(R.id.toastTitle) as TextView
                val imageView = layout.findViewById<View>(R.id.toastImage) as ImageView

                messageView.text = message
                imageView.imageResource = if (success) R.drawable.success_toast else R.drawable.error_toast_icon

                val toast = Toast(activity)
                toast.duration = Toast.LENGTH_SHORT
                toast.view = layout
                toast.show()
            }
        }

        fun clearAvatar(glideRequestManager: RequestManager, avatarView: AvatarView) {
            avatarView.apply {
                clearAvatar()
                // Cancelling the Glide request on the view stops an in-flight load from drawing
                // after the avatar is cleared.
                glideRequestManager.clear(this)
                setDeactivateUser("")
            }
        }

        fun loadAvatar(
                glideRequestManager: RequestManager,
                avatarView: AvatarView,
                fullName: String?,
                profilePhotoUrl: String?,
                textSize: Int?,
                width: Int?
        ) {

            avatarView.apply {
                clearAvatar()
                glideRequestManager.clear(this)

                // A null, empty or malformed URL falls back to setProfileAvatar with the full name
                // and starts no network load.
                if (TextUtils.isEmpty(profilePhotoUrl) || !URLUtil.isValidUrl(profilePhotoUrl)) {
                    setProfileAvatar(fullName, false)

                } else {
                    // If the download fails, Glide shows plain white instead of the photo.
                    val errorPlaceholder = RequestOptions()
                            .error(R.color.white)

                    // With six arguments starting with the request manager and the URL, this
                    // resolves to the imported AvatarView extension, not to this companion method.
                    loadAvatar(
                            glideRequestManager, profilePhotoUrl, textSize, width, errorPlaceholder, fullName
                    )
                }
            }
        }

        fun loadAvatarWithPlaceholder(
                glideRequestManager: RequestManager,
                avatarView: AvatarView,
                fullName: String?,
                profilePhotoUrl: String?,
                textSize: Int? = 0,
                width: Int? = 0,
                adaptive: Boolean = false
        ) {
            avatarView.apply {
                clearAvatar()
                glideRequestManager.clear(this)

                if (TextUtils.isEmpty(profilePhotoUrl) || !URLUtil.isValidUrl(profilePhotoUrl)) {
                    setProfileAvatar(fullName, false)

                } else {
                    var errorPlaceholder: RequestOptions? = null

                    // In adaptive mode, the name avatar is set before the load and no white error
                    // placeholder is given; otherwise the view starts cleared and shows white if
                    // the load fails.
                    if (!adaptive) {
                        errorPlaceholder = RequestOptions()
                                .error(R.color.white)

                    } else {
                        setProfileAvatar(fullName, false)
                    }

                    loadAvatar(
                            glideRequestManager, profilePhotoUrl, textSize, width, errorPlaceholder, fullName
                    )
                }
            }
        }

        fun bindUser(
                glideRequestManager: RequestManager,
                user: User?,
                nameView: TextView,
                avatarView: AvatarView,
                textSize: Int? = 0,
                width: Int? = 0,
                showVerified: Boolean? = true,
                userNameView: TextView? = null,
                verifiedView: ImageView? = null,
                adaptive: Boolean = false,
                hideName: Boolean = false
        ) {
            // Set before any branch, so a null user leaves the name view with null text.
            nameView.text = user?.fullName

            // Three layouts: an available user gets avatar, badge and names; an unavailable or
            // null user gets a gender drawable when adaptive, or otherwise only the username with
            // the avatar cleared.
            if (user != null && user.isAvailable) {

                // Example: adaptive, an available user, an empty profilePhotoUrl and gender "1"
                // give female_avatar; any gender code other than "0" or "1" gives the neutral
                // drawable.
                if (adaptive && (TextUtils.isEmpty(user.profilePhotoUrl)
                                || !user.isAvailable
                        )) {
                    glideRequestManager.clear(avatarView)
                    when (user.gender) {
                        "0" -> {
                            avatarView.setImageResource(R.drawable.male_avatar)
                        }

                        "1" -> {
                            avatarView.setImageResource(R.drawable.female_avatar)
                        }

                        else -> {
                            avatarView.setImageResource(R.drawable.neutral_avatar)
                        }
                    }

                    // Throws NullPointerException if the application instance or its context is
                    // not available.
                    avatarView.setBackgroundColor(
                            EyesUpApplication.instance?.applicationContext?.let {
                                ContextCompat.getColor(it, R.color.tabs_bottom_border)
                            } ?: throw NullPointerException()
                    )

                } else {
                    // Always non-adaptive here, so a failed photo load shows white rather than the
                    // name avatar.
                    loadAvatarWithPlaceholder(
                            glideRequestManager,
                            avatarView,
                            user.fullName,
                            user.profilePhotoUrl,
                            textSize,
                            width,
                            false
                    )
                }

                // With showVerified true, a supplied userNameView gets the badge as a right
                // compound drawable and verifiedView is left untouched; only without userNameView
                // is verifiedView shown or hidden.
                if (showVerified == true) {
                    if (userNameView != null) {
                        if (user.isVerified) {
                            userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verified_shape, 0)
                        } else {
                            userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        }
                    } else {
                        if (verifiedView != null) {
                            if (user.isVerified) {
                                verifiedView.show()
                            } else {
                                verifiedView.hide()
                            }
                        }
                    }
                }

                // nameView is shown first and hidden again when hideName is true; in that case the
                // username view is not updated.
                nameView.show()

                if (!hideName) {
                    userNameView?.text = user.displayUserName
                    userNameView?.show()

                } else {
                    nameView.hide()
                }

            } else if (adaptive) {

                // Same gender fallback as above; the user may be null here, which picks the
                // neutral drawable.
                glideRequestManager.clear(avatarView)
                when (user?.gender) {
                    "0" -> {
                        avatarView.setImageResource(R.drawable.male_avatar)
                    }

                    "1" -> {
                        avatarView.setImageResource(R.drawable.female_avatar)
                    }

                    else -> {
                        avatarView.setImageResource(R.drawable.neutral_avatar)
                    }
                }

                avatarView.setBackgroundColor(
                        EyesUpApplication.instance?.applicationContext?.let {
                            ContextCompat.getColor(it, R.color.tabs_bottom_border)
                        } ?: throw NullPointerException()
                )

                verifiedView?.hide()

            } else {

                // bind with user names
                userNameView?.text = user?.displayUserName
                userNameView?.show()

                // Any badge left from an earlier binding is removed, both as the separate view and
                // as the compound drawable.
                verifiedView?.hide()
                userNameView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

                glideRequestManager.clear(avatarView)
                avatarView.setDeactivateUser("")
            }
        }
    }
}
