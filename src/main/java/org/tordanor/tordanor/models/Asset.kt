/*
 * Defines the Realm-persisted Asset record and its catalogue of type-name strings. Each Asset is
 * keyed and indexed by identifier. It also carries a separate _id, a data string, an indexed
 * assetType, two timestamps, a list of AssetMirror entries and optional AssetMetadata. The Moshi
 * @Json annotations map the JSON keys modifiedAt and createdAt onto modified and created, so those
 * two fields arrive under different names than the properties.
 */
package org.tordanor.tordanor.models

import androidx.annotation.Keep

import com.squareup.moshi.Json

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey

/**
 * Every constructor parameter has a default, so Kotlin generates the no-argument constructor that
 * Realm needs to create instances. The class and its properties are open so that Realm can
 * subclass them.
 */
open class Asset(

        @PrimaryKey
        @Index
        open var identifier: String = "",

        open var _id: String = "",

        open var data: String = "",

        @Index
        open var assetType: String = "",

        @Json(name = "modifiedAt")
        open var modified: Long = 0,

        @Json(name = "createdAt")
        open var created: Long = 0,

        open var fileMirrors : RealmList<AssetMirror> = RealmList(),

        @Keep
        open var metadata : AssetMetadata? = null

) : RealmObject() {

    /**
     * Spelling and casing vary between these values, for example "svgFixed" beside "stickerhead"
     * and "finalsound". Each value must be used exactly as declared and not rebuilt from the
     * constant's name.
     */
    companion object {

        const val TYPE_SVG = "svg"
        const val TYPE_SVG_FIXED = "svgFixed"
        const val TYPE_TITLE = "title"
        const val TYPE_DESCRIPTION = "description"
        const val TYPE_INFO = "info"
        const val TYPE_IMAGE = "image"
        const val TYPE_SOUND = "sound"
        const val TYPE_NAME = "name"
        const val TYPE_FACTTITLE = "facttitle"
        const val TYPE_FACTTEXT = "facttext"
        const val TYPE_STICKERHEAD = "stickerhead"
        const val TYPE_FACTVIDEO = "factvideo"
        const val TYPE_VIDEO = "video"
        const val TYPE_FACTIMAGE = "factimage"
        const val TYPE_VIDEOFUN = "videofun"
        const val TYPE_STICKER_FUN = "stickerfun"
        const val TYPE_TITLEIMAGE = "titleimage"
        const val TYPE_STICKERBOOK_FULL = "stickerbookfull"
        const val TYPE_STICKER_COMPLETED_LARGE = "stickercompletedlarge"
        const val TYPE_STICKER_FULL_LARGE = "stickerfulllarge"
        const val TYPE_STICKER_FULL = "stickerfull"
        const val TYPE_STICKER_EMPTY = "stickerempty"
        const val TYPE_STICKER_EMPTY_LARGE = "stickeremptylarge"
        const val TYPE_STICKERBOOK_EMPTY = "stickerbookempty"
        const val TYPE_REVIEWER_AVATAR = "reviewerAvatar"
        const val TYPE_PERSONALISED_FACTVIDEO = "personalisedFactVideo"
        const val TYPE_EXPLODED_BACKGROUND_IMAGE = "explodedBackgroundImage"

        // TODO: Use actual asset types instead of using sectionBackgroundNarrow for both here...
        const val TYPE_SECTION_BACKGROUND_NARROW = "sectionBackgroundNarrow"
        const val TYPE_SECTION_BACKGROUND_WIDE = "sectionBackgroundWide"
        /**
         * TYPE_BACKGROUND_NARROW holds the same string as TYPE_SECTION_BACKGROUND_NARROW, and
         * TYPE_BACKGROUND_WIDE the same as TYPE_SECTION_BACKGROUND_WIDE. A comparison using either
         * name of a pair matches the same assets.
         */
        const val TYPE_BACKGROUND_NARROW = "sectionBackgroundNarrow"
        const val TYPE_BACKGROUND_WIDE = "sectionBackgroundWide"

        const val TYPE_SECTION_HEADER_NARROW = "sectionHeaderNarrow"
        const val TYPE_SECTION_HEADER_WIDE = "sectionHeaderWide"
        const val TYPE_SECTION_INTRO_TEXT = "sectionIntroText"

        const val TYPE_STICKERHEAD_PLAYGROUND_SOUND = "stickerheadPlaygroundSound"
        const val TYPE_OPEN_EXERCISE_SOUND = "openExerciseSound"
        const val TYPE_GUESSING_PART_SOUND = "guessingPartSound"
        const val TYPE_FINAL_SOUND = "finalsound"

        const val TYPE_STICKERHEAD_PLAYGROUND_IMAGE = "stickerheadPlaygroundImage"
        /**
         * The two playground-image constants differ only by the Android suffix but are distinct
         * strings, so an asset stored under one does not match the other.
         */
        const val TYPE_STICKERHEAD_PLAYGROUND_IMAGE_ANDROID = "stickerheadPlaygroundImageAndroid"

        const val TYPE_GRIDSTICKER = "gridsticker"
        const val TYPE_GRID_STICKER_WRONG = "gridstickerwrong"
        const val TYPE_FINAL_ILLUSTRATION = "finalillustration"

        const val TYPE_SHORT_DESCRIPTION = "shortdescription"
        const val TYPE_FEATURED_DESCRIPTION = "featuredescription"

        const val TYPE_FINISHED_BACKGROUND_IMAGE = "finishedBackgroundImage"
        const val TYPE_IMAGE_BACKGROUND = "backgroundimage"
        const val TYPE_INCORRECT_ILLUSTRATION = "incorrectillustration"

        const val TYPE_IMAGE_BACKGROUND_RECTANGLE = "rectanglebackgroundimage"

        const val TYPE_VIDEO_MARKER = "videoMarker"
        const val TYPE_SHORT_INFO = "shortinfo"

        const val TYPE_SECTION_SOUND = "sectionSound"

    }

}
