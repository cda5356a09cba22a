/*
 * Stores the chosen content language in Realm and splits its locale code into language and region
 * on demand. The word count is kept as its name string and rebuilt into a WordCount when read. The
 * companion builders fill the object from raw values or from a LanguageResponse.
 */
package org.tordanor.tordanor.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import org.tordanor.tordanor.manager.content.MetadataReader
import org.tordanor.tordanor.models.content.Tag
import org.tordanor.tordanor.models.responses.LanguageResponse

@RealmClass
open class ContentLanguage(
        @PrimaryKey
        open var id: String = "",
        open var name: String? = null,
        @SerializedName("locale")
        open var localeCode: String = "",
        @SerializedName("screener_id")
        open var screenerId: String? = null,
        @SerializedName("word_count")
        open var wordCount: String? = null,
        @SerializedName("content_id")
        open var contentId: String = "",
        open var contentIdentifier: String = "",
        open var contentTags: RealmList<Tag> = RealmList()
): RealmObject() {

    /**
     * "en-US" gives "US", while "en" or "zh-Hant-TW" gives null, because only exactly two
     * dash-separated parts count as having a region.
     */
    fun getRegion(): String? {
        val components = this.localeCode.split("-")

        if (components.size == 2) {
            return components[1]
        }

        return null
    }

    /**
     * Always the part before the first dash, so "en-US" gives "en"; an empty locale code gives an
     * empty string.
     */
    val language: String
        get() = localeCode.split("-")[0]

    /**
     * Reverses the name stored by create; a null word count stays null.
     */
    fun parseWordCount(): WordCount? {
        return wordCount?.let { WordCount.valueOf(it) }
    }

    companion object {

        @JvmStatic
        fun create(name: String?, localeCode: String, screenerId: String?, wordCount: WordCount?, contentId: String, contentIdentifier: String, contentTags: List<Tag>):ContentLanguage {
            // Every instance gets the same fixed primary key, so Realm can hold only one
            // ContentLanguage, and saving another with insert-or-update replaces it.
            return ContentLanguage("content_language", name, localeCode, screenerId, wordCount?.name,  contentId, contentIdentifier, RealmList<Tag>().apply { addAll(contentTags) })
         }

        @JvmStatic
        fun createFromResponse(languageResponse: LanguageResponse, wordCount: WordCount?):ContentLanguage {
            // When the response has no content, the content ids become empty strings and the tag
            // list is empty; otherwise each tag goes through MetadataReader.toTag.
            return create(languageResponse.name, languageResponse.localeCode, languageResponse.screenerId, wordCount,
                    languageResponse.content?.id ?: "", languageResponse.content?.identifier ?: "", languageResponse.content?.tags?.map { MetadataReader.toTag(it) } ?: listOf())
        }
    }

}
