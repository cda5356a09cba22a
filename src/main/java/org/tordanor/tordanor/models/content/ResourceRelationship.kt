/*
 * A Realm-stored link from a source resource to a target resource, with an id, a type, an optional
 * deleted flag, both resource ids and a list of key/value Metadata entries. Constructor arguments
 * only seed private fields, which the accessors then read and write. The non-persisted
 * MetadataValues view reads typed values from the stored list by key on each call, and the enums
 * map stored strings to constants.
 */
package org.tordanor.tordanor.models.content

import io.realm.RealmAny
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import org.tordanor.tordanor.manager.content.MetadataReader

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor, which
 * Realm needs to create instances.
 */
open class ResourceRelationship(
    id: String = "",
    type: String = "",
    _target: Resource? = null,
    deleted: Boolean? = null,
    sourceId: String = "",
    targetId: String = "",
    _metadata: RealmList<Metadata> = RealmList(),
): RealmObject() {

    fun getId(): String {
        return id

    }

    fun setId(id: String) {
        this.id = id
    }

    private var id: String = id
    fun getType(): String {
        return type
    }

    fun setType(type: String) {
        this.type = type
    }

    private var type: String = type
    /**
     * With the default null target, the !! throws NullPointerException, so call this only on
     * relationships that were given a target.
     */
    fun getTarget(): Resource {
        return _target!!

    }

    private var _target: Resource? = _target

    /**
     * Nullable, so the flag has three states: true, false or never set.
     */
    fun getDeleted(): Boolean? {
        return deleted
    }

    fun setDeleted(deleted: Boolean?) {
        this.deleted = deleted
    }

    private var deleted: Boolean? = deleted
    fun getSourceId(): String {
        return sourceId
    }

    fun setSourceId(sourceId: String) {
        this.sourceId = sourceId
    }

    private var sourceId: String = sourceId
    fun getTargetId(): String {
        return targetId
    }

    fun setTargetId(targetId: String) {
        this.targetId = targetId
    }

    private var targetId: String = targetId
    /**
     * Each call returns the same helper, and it reads the list live, so its values follow later
     * edits to the list.
     */
    fun getMetadata(): MetadataValues {
        return metadata

    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing entries changes what
     * MetadataValues reports.
     */
    fun getMetadataList(): RealmList<Metadata> {
        return _metadata
    }

    private var _metadata: RealmList<Metadata> = _metadata

    @Ignore
    private val metadata: MetadataValues = MetadataValues()


    // Typed views of the entries in the metadata list, looked up by their key.
    inner class MetadataValues {

        // find takes only the first "centerType" entry; its string is then matched exactly against
        // Surface keys, e.g. "face" gives Face, while a missing entry or an unknown string gives
        // null.
        fun getSurface() = getMetadataList().find { it.key == "centerType" }?.let { metadata ->
            Surface.entries.find { it.key == MetadataReader.run { metadata.value?.asString() } }
        }

        // Only a value stored as DOUBLE is returned; any other stored type yields null rather than
        // being converted.
        fun getCenterX() = 
            getMetadataList().find { it.key == "centerX" }?.let { metadata ->
                MetadataReader.run { metadata.value?.takeIf { it.type == RealmAny.Type.DOUBLE }?.asDouble() }
            }
        

        fun getCenterY() = 
            getMetadataList().find { it.key == "centerY" }?.let { metadata ->
                MetadataReader.run { metadata.value?.takeIf { it.type == RealmAny.Type.DOUBLE }?.asDouble() }
            }
        

        // Unlike the double getters, no type check comes before asInteger here.
        fun getFacePoint() = 
            getMetadataList().find { it.key == "facePoint" }?.let { metadata ->
                MetadataReader.run { metadata.value?.asInteger() }
            }
        

        // The raw string is returned without being mapped to an enum.
        fun getGesture() = getMetadataList().find { it.key == "gesture" }?.let {
            MetadataReader.run { it.value?.asString() }
        }

        fun getHeight() = 
            getMetadataList().find { it.key == "height" }?.let { metadata ->
                MetadataReader.run { metadata.value?.takeIf { it.type == RealmAny.Type.DOUBLE }?.asDouble() }
            }
        

        fun getOrder() = 
            getMetadataList().find { it.key == "order" }?.let { metadata ->
                MetadataReader.run { metadata.value?.asInteger() }
            }
        

        fun getRating() = 
            getMetadataList().find { it.key == "rating" }?.let { metadata ->
                MetadataReader.run { metadata.value?.asInteger() }
            }
        

        fun getGeometryType() = getMetadataList().find { it.key == "stickerheadType" }?.let { metadata ->
            GeometryType.entries.find { it.key == MetadataReader.run { metadata.value?.asString() } }
        }

        fun getSubtitle() = getMetadataList().find { it.key == "subtitle" }?.let {
            MetadataReader.run { it.value?.asString() }
        }

        // String matching is case-sensitive, so "onGesture" gives OnGesture but "ongesture" gives
        // null.
        fun getTrigger() = getMetadataList().find { it.key == "trigger" }?.let { metadata ->
            TriggerMode.entries.find { it.key == MetadataReader.run { metadata.value?.asString() } }
        }

        fun getWidth() = 
            getMetadataList().find { it.key == "width" }?.let { metadata ->
                MetadataReader.run { metadata.value?.takeIf { it.type == RealmAny.Type.DOUBLE }?.asDouble() }
            }
        

        fun getZIndex() = 
            getMetadataList().find { it.key == "zIndex" }?.let { metadata ->
                MetadataReader.run { metadata.value?.asInteger() }
            }
        

    }


    /**
     * The key strings must equal the stored metadata values, so renaming one stops existing
     * entries from matching it.
     */
    enum class GeometryType(val key: String) {
        Flat(key = "flat"),
        Mesh(key = "mesh"),
    }


    enum class Surface(val key: String) {
        Face(key = "face"),
        Screen(key = "screen"),
    }


    enum class TriggerMode(val key: String) {
        Always(key = "always"),
        Once(key = "once"),
        OnGesture(key = "onGesture"),
    }
}
