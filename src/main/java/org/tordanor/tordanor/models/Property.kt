/*
 * Realm record for one keyed value held in typed slots (string, boolean, int, long, float,
 * double), plus a list of child properties that can nest into a tree.
 */
package org.tordanor.tordanor.models

import io.realm.RealmList
import io.realm.RealmObject

open class Property(
    private var key: String = "",
    private var stringValue: String = "",
    private var boolValue: Boolean = false,
    private var intValue: Int = 0,
    private var longValue: Long = 0L,
    private var floatValue: Float = 0.0f,
    private var doubleValue: Double = 0.0,
    private var properties: RealmList<Property> = RealmList()
) : RealmObject() {

    // Default no-arg constructor for Realm

    fun deepCopy(): Property {
        // Each child is copied by a recursive deepCopy, so the result shares no Property objects
        // with the source at any depth.
        return Property(
            key, stringValue, boolValue, intValue,
            longValue, floatValue, doubleValue,
            RealmList<Property>().apply { addAll(properties.map { it.deepCopy() }) }
        )
    }

    // Getters
    @JvmName("getKey")
    fun getKey(): String = key
    @JvmName("getStringValue")
    fun getStringValue(): String = stringValue
    
    val boolValueProperty: Boolean get() = boolValue
    
    @JvmName("getLongValue")
    fun getLongValue(): Long = longValue
    
    /**
     * Only the boolean, long and string slots have setters here; int, float and double keep their
     * constructor values.
     */
    fun setBoolValue(boolValue: Boolean) { this.boolValue = boolValue }
    
    fun setLongValue(longValue: Long) { this.longValue = longValue }
    fun setStringValue(stringValue: String) { this.stringValue = stringValue }
}
