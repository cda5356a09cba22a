/*
 * Stores a content item as a Realm object holding identifiers, a title, a type string, tags,
 * resource relationships, metadata entries and fetch info. Two inner accessor objects turn these
 * lists into named lookups. The resource accessor matches relationship types ignoring case,
 * through two private search helpers. The metadata accessor finds the first entry whose key
 * matches exactly and passes it to MetadataReader for a typed value. Every getter searches the
 * lists again on each read, so results reflect later changes to the lists.
 */
package org.tordanor.tordanor.models.content

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import java.util.Date
import org.tordanor.tordanor.manager.content.MetadataReader
import org.tordanor.tordanor.models.content.info.FetchInfo

@Suppress("unused")
open class Content(
        var id: String = "",
        var identifier: String = "",
        var title: String? = null,
        private var _type: String = "",
        var tags: RealmList<Tag> = RealmList(),
        var resourceRelationships: RealmList<ResourceRelationship> = RealmList(),
        private var _metadata: RealmList<Metadata> = RealmList(),
        private var _fetchInfo: FetchInfo? = null
) : RealmObject() {

    /**
     * Single-valued properties return the first relationship of that type in list order, or null.
     * List-valued ones return every match in list order, or an empty list.
     */
    inner class ResourceAccessor {
        val backgroundImage: ResourceRelationship? get() = this@Content.findResourceRelationship("backgroundimage")

        val factImage: ResourceRelationship? get() = this@Content.findResourceRelationship("factimage")

        val factVideo: ResourceRelationship? get() = this@Content.findResourceRelationship("factvideo")

        val featureDescriptions: List<ResourceRelationship>
            get() = this@Content.findResourceRelationships("featuredescription")

        val gridStickerWrong: List<ResourceRelationship> get() = this@Content.findResourceRelationships("gridstickerwrong")

        val gridStickers: List<ResourceRelationship> get() = this@Content.findResourceRelationships("gridsticker")

        val image: ResourceRelationship? get() = this@Content.findResourceRelationship("image")

        val personalisedFactVideo: ResourceRelationship? get() = this@Content.findResourceRelationship("personalisedFactVideo")

        val rectangleBackgroundImage: ResourceRelationship? get() = this@Content.findResourceRelationship("rectanglebackgroundimage")

        val sound: ResourceRelationship? get() = this@Content.findResourceRelationship("sound")

        /**
         * Uses a "stickerbookempty" relationship only when no "stickerempty" one exists; if both
         * exist, "stickerempty" wins.
         */
        val stickerEmpty: ResourceRelationship? get() = this@Content.findResourceRelationship("stickerempty") ?: this@Content.findResourceRelationship("stickerbookempty")

        val stickerBookFull: ResourceRelationship? get() = this@Content.findResourceRelationship("stickerbookfull")

        val stickerFull: ResourceRelationship? get() = this@Content.findResourceRelationship("stickerfull")

        /**
         * Drops relationships whose metadata geometry type is Mesh, so three stickerhead entries
         * with one Mesh among them yield two.
         */
        val stickerHeads: List<ResourceRelationship>
            get() = this@Content.findResourceRelationships("stickerhead").filter { it.metadata.geometryType != ResourceRelationship.GeometryType.Mesh }

        val stickerheadPlaygroundSounds: List<ResourceRelationship>
            get() = this@Content.findResourceRelationships("stickerheadPlaygroundSound")

        /**
         * Builds the list in a fixed order: stickerhead entries, then stickerheadPlaygroundImage
         * entries, both with Mesh geometry removed. The stickerheadPlaygroundImageAndroid entries
         * are appended last without that filter.
         */
        val stickerheadsForDisplay: List<ResourceRelationship>
            get() {
                val images = this@Content.findResourceRelationships("stickerhead") + this@Content.findResourceRelationships("stickerheadPlaygroundImage")
                val imagesFiltered = images.filter { it.metadata.geometryType != ResourceRelationship.GeometryType.Mesh }

                return imagesFiltered + this@Content.findResourceRelationships("stickerheadPlaygroundImageAndroid")
            }

        val sectionBackgroundNarrow: ResourceRelationship? get() = this@Content.findResourceRelationship("sectionBackgroundNarrow")

        val sectionBackgroundWide: ResourceRelationship? get() = this@Content.findResourceRelationship("sectionBackgroundWide")

        val titleImage: ResourceRelationship? get() = this@Content.findResourceRelationship("titleimage")

        val video: ResourceRelationship? get() = this@Content.findResourceRelationship("video")

        val videoMarker: ResourceRelationship? get() = this@Content.findResourceRelationship("videoMarker")
    }

    /**
     * Unlike the resource lookups, keys here must match exactly, including case. Each property
     * returns null when no entry has its key; otherwise the value comes from
     * MetadataReader.readValue with the property's declared type.
     */
    inner class MetadataAccessor {
        val backgroundColor: String? get() = this@Content.findMetadata("backgroundColor")

        val bottomColor: String? get() = this@Content.findMetadata("bottomColor")

        val dateCreated: Date? get() = this@Content.findMetadata("dateCreated")

        val duration: Int? get() = this@Content.findMetadata("duration")

        val factText: String? get() = this@Content.findMetadata("facttext")

        val free: Boolean? get() = this@Content.findMetadata("free")

        val freemiumLocked: Boolean? get() = this@Content.findMetadata("freemiumLocked")

        /**
         * Falls back to "gradientStartColor" when "gradientLeftColor" is absent or yields null.
         * The right color works the same way with "gradientEndColor".
         */
        val gradientLeftColor: String?
            get() {
                var color = this@Content.findMetadata<String>("gradientLeftColor")

                if (color == null) {
                    color = this@Content.findMetadata<String>("gradientStartColor")
                }

                return color
            }

        val gradientRightColor: String?
            get() {
                var color = this@Content.findMetadata<String>("gradientRightColor")

                if (color == null) {
                    color = this@Content.findMetadata<String>("gradientEndColor")
                }

                return color
            }

        val loopCount: Int? get() = this@Content.findMetadata("loopCount")

        val name: String? get() = this@Content.findMetadata("name")

        val order: Int? get() = this@Content.findMetadata("order")

        val orientation: Orientation?
            get() {
                // The orientation metadata is looked up again for each enum value tested. The
                // comparison is case-sensitive, so "square" gives Square while "Square" or a
                // missing entry gives null.
                return Orientation.entries.firstOrNull { it.key == this@Content.findMetadata<String>("orientation") }
            }

        val overrideChildOrder: Boolean?
            get() {
                return this@Content.findMetadata<Boolean>("overrideChildOrder")
            }

        val recognizedWords: String?
            get() {
                return this@Content.findMetadata<String>("recognizedWords")
            }

        val reviewFinishedExerciseCount: Int?
            get() {
                return this@Content.findMetadata("reviewFinishedExerciseCount")
            }

        val reviewScreenAppearCount: Int?
            get() {
                return this@Content.findMetadata("reviewScreenAppearCount")
            }

        val shortInfo: String? get() = this@Content.findMetadata("shortinfo")

        val textColor: String? get() = this@Content.findMetadata("textColor")

        val title: String? get() = this@Content.findMetadata("title")

        val topColor: String? get() = this@Content.findMetadata("topColor")
    }

    @Ignore
    val metadata = MetadataAccessor()

    @Ignore
    val resources = ResourceAccessor()

    /**
     * Returns the backing list itself, so callers see, and can change, the same entries the
     * metadata accessor reads.
     */
    val metadataList: RealmList<Metadata> get() = _metadata

    /**
     * Throws NullPointerException when no fetch info has been assigned, so read it only after
     * _fetchInfo is set.
     */
    val fetchInfo: FetchInfo get() = _fetchInfo!!

    private fun findResourceRelationship(key: String): ResourceRelationship? {
        // The comparison ignores case, so a stored type "BackgroundImage" still satisfies the
        // "backgroundimage" lookup.
        return resourceRelationships.firstOrNull { it.type.equals(key, true) }
    }

    private fun findResourceRelationships(key: String): List<ResourceRelationship> {
        return resourceRelationships.filter { it.type.equals(key, true) }
    }

    // Typed value of the first metadata entry whose key matches exactly, or null.
    private inline fun <reified T> findMetadata(key: String): T? {
        // Only the first entry with the key counts; later duplicates are never read.
        val entry = metadataList.firstOrNull { it.key == key } ?: return null
        return MetadataReader.readValue<T>(entry)
    }

    fun findContentType(): ContentType? {
        // Matches the stored type ignoring case, so "StickerBook" or "stickerbook" both map to
        // StickerBook. A type matching no key returns null.
        return ContentType.entries.firstOrNull { it.key.equals(_type, true) }
    }

    /**
     * Keys are the exact strings the orientation metadata must hold, hyphen included for
     * "wide-rectangle".
     */
    enum class Orientation(val key: String) {
        Square("square"),
        Rectangle("rectangle"),
        Upright("upright"),
        WideRectangle("wide-rectangle"),
    }

    /**
     * Since findContentType ignores case, mixed-case keys such as "homeworkStickerBook" also match
     * an all-lowercase stored type.
     */
    enum class ContentType(val key: String) {
        Group("group"),
        Package("package"),
        StickerBook("stickerbook"),
        Grid("grid"),
        HomeworkStickerBook("homeworkStickerBook"),
        Exercise("exercise"),
        Recognition("recognition"),
        VideoMarker("videoMarker"),
        Fact("fact"),
        BookReview("bookReview")
    }
}
