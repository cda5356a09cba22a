/*
 * Links a mirror's optimization name to its settings in Realm.
 */
package org.tordanor.tordanor.models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * optimizations is null when none are set.
 */
@RealmClass
open class MirrorMetadata (
        open var optimizationName: String = "",
        open var optimizations: MirrorOptimizations? = null
): RealmObject()
