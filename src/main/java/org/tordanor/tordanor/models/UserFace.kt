package org.tordanor.tordanor.models

import io.realm.RealmObject

/**
 * Every parameter has a default, so Realm gets the no-argument constructor it needs.
 */
open class UserFace(

    /**
     * Path to the face.
     */
    var facePath: String? = null,

    /**
     * Resource id of a drawn face, if any.
     */
    var drawnResourceId: Int? = null,

    /**
     * Face target area left
     */
    var targetLeft : Float = 0f,

    /**
     * Face target area top
     */
    var targetTop : Float = 0f,

    /**
     * Face target area right
     */
    var targetRight: Float = 1f,

    /**
     * Face target area bottom
     */
    var targetBottom: Float = 1f,

    /**
     * Name of the face.
     */
    var faceName: String? = null


) : RealmObject() {

}
