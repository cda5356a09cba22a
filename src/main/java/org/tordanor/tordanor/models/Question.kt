/*
 * Question model stored by Realm and also passed through an Android Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in the same order: title, type, body, identifier,
 * image URL, answers, N/A flag, selected answer. CREATOR rebuilds a Question by calling that
 * Parcel constructor.
 */
package org.tordanor.tordanor.models

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmList
import io.realm.RealmObject
import parceling.RealmListParceler

open class Question : RealmObject, Parcelable {

    private var title: String? = null
    private var type: Int = 0
    private var body: String? = null
    private var identifier: String? = null
    private var imgUrl: String? = null
    private var answers: RealmList<Answer> = RealmList()
    private var isNA: Boolean = false
    private var selectedAnswer: Answer? = null

    /**
     * No-argument constructor that Realm needs to create instances itself.
     */
    constructor() : super()

    constructor(
        title: String? = null,
        type: Int = 0,
        body: String? = null,
        identifier: String? = null,
        imgUrl: String? = null,
        answers: RealmList<Answer> = RealmList(),
        na: Boolean = false,
        selectedAnswer: Answer? = null
    ) : super() {
        this.title = title
        this.type = type
        this.body = body
        this.identifier = identifier
        this.imgUrl = imgUrl
        this.answers = answers
        this.isNA = na
        this.selectedAnswer = selectedAnswer
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeInt(type)
        dest.writeString(body)
        dest.writeString(identifier)
        dest.writeString(imgUrl)
        AnswerListConverter.writeAnswers(answers, dest, flags)
        // Parcel has no boolean write here, so the flag is stored as 1 or 0; the reader treats any
        // nonzero value as true.
        dest.writeInt(if (isNA) 1 else 0)
        dest.writeParcelable(selectedAnswer, flags)
    }

    /**
     * elementClass names Answer as the list element type; both list methods just pass through to
     * the RealmListParceler defaults.
     */
    object AnswerListConverter : RealmListParceler<Answer> {
        public override fun elementClass(): Class<Answer> {
            return Answer::class.java
        }
        
        public override fun writeAnswers(value: RealmList<Answer>, dest: Parcel, flags: Int) {
            super.writeAnswers(value, dest, flags)
        }
        
        public override fun readAnswers(source: Parcel): RealmList<Answer> {
            return super.readAnswers(source)
        }
    }

    /**
     * Fields first take their declared initial values and are then overwritten in the same order
     * that writeToParcel used.
     */
    constructor(parcel: Parcel) {
        title = parcel.readString()
        type = parcel.readInt()
        body = parcel.readString()
        identifier = parcel.readString()
        imgUrl = parcel.readString()
        answers = AnswerListConverter.readAnswers(parcel)
        isNA = parcel.readInt() != 0
        selectedAnswer = parcel.readParcelable(Question::class.java.classLoader)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Question> = object : Parcelable.Creator<Question> {
            override fun createFromParcel(source: Parcel): Question {
                return Question(source)
            }

            override fun newArray(size: Int): Array<Question?> {
                return arrayOfNulls(size)
            }
        }
    }
}
