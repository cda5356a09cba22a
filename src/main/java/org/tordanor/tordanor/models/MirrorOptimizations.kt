/*
 * Holds recoding settings for a mirror in Realm as nullable strings.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Any setting may stay null when it is absent.
 */
@RealmClass
open class MirrorOptimizations(
        open var videorecodec: String? = null,
        open var audiobitrate: String? = null,
        open var videobitrate: String? = null
): RealmObject()
