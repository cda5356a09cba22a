/*
 * Declares a Realm library module with allClasses set, so it covers every Realm model class in
 * this library.
 */
package org.tordanor.tordanor.assetmanager.realm

import io.realm.annotations.RealmModule

@RealmModule(allClasses = true, library = true)
class AssetManagerModule {
}
