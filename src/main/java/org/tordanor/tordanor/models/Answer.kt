/*
 * Defines an Answer that Realm stores and that can also travel through an Android Parcel.
 * writeToParcel writes identifier, typeId, text and report in that order, and
 * CREATOR.createFromParcel reads them back in that same order into the constructor. The two
 * methods must change together.
 */
package org.tordanor.tordanor.models

import android.os.Parcel
import android.os.Parcelable

import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

open class Answer(
    @PrimaryKey @Index
    open var identifier: String = "",
    open var typeId: Int = 0,
    open var text: String? = null,
    open var report: String? = null

): RealmObject(), Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeInt(typeId)
        dest.writeString(text)
        dest.writeString(report)
    }

    companion object CREATOR : Parcelable.Creator<Answer> {
        override fun createFromParcel(parcel: Parcel): Answer {
            // A null identifier read from the parcel throws here because of the non-null
            // assertion.
            return Answer(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Answer?> {
            return arrayOfNulls(size)
        }
    }

}
