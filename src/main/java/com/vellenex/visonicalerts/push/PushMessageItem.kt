/*
 * Carries one labelled detail of a push message and lets it cross Android component boundaries as
 * a Parcelable, written and read as four strings in a fixed order.
 */
package com.vellenex.visonicalerts.push

import android.os.Parcel
import android.os.Parcelable
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile

class PushMessageItem(
        val eventProfile: EventProfile,
        val type: PushMessageItemType,
        val name: String,
        val value: String
) : Parcelable {


    /**
     * Reads must follow the same order as writeToParcel, and a null string falls back to
     * EP_NOTICE, Unknown or an empty text.
     */
    private constructor(parcel: Parcel)
            : this(
            EventProfile.valueOf(parcel.readString() ?: EventProfile.EP_NOTICE.name),
            PushMessageItemType.valueOf(parcel.readString() ?: "Unknown"),
            parcel.readString() ?: "",
            parcel.readString() ?: "")


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(eventProfile.name)
        parcel.writeString(type.name)
        parcel.writeString(name)
        parcel.writeString(value)
    }

    /**
     * Returns 0 since no special objects such as file descriptors are written.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PushMessageItem> {
            override fun createFromParcel(parcel: Parcel) = PushMessageItem(parcel)
            override fun newArray(size: Int) = arrayOfNulls<PushMessageItem>(size)
        }
    }

}
