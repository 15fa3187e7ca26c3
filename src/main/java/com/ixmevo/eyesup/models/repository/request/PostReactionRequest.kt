/*
 * Carries a post id and a like flag, and implements Parcelable by hand so instances can travel in
 * an Android Parcel.
 */
package com.ixmevo.eyesup.models.repository.request

import android.os.Parcel
import android.os.Parcelable

data class PostReactionRequest(val postId: String, val isLike: Boolean) : Parcelable {

    /**
     * Reads the fields in the order writeToParcel writes them; an int of 1 becomes true and any
     * other value false, and a null string throws.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            1 == source.readInt()) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(postId)
        dest.writeInt(if (isLike) 1 else 0)

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Exposes CREATOR as a static field, where Android looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PostReactionRequest> = object : Parcelable.Creator<PostReactionRequest> {
            override fun createFromParcel(source: Parcel): PostReactionRequest {
                return PostReactionRequest(source)
            }

            override fun newArray(size: Int): Array<PostReactionRequest?> {
                return arrayOfNulls(size)
            }
        }
    }
}
