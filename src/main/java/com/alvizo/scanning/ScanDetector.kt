/*
 * Creates the native detector at construction, passing the storage directory's path.
 */
package com.alvizo.scanning

import java.io.File

class ScanDetector(storage: File) : ScanningSdkLibrary.Instance() {
	private external fun create(anchor: Any?, storage: String)

	init {
		create(anchor, storage.path)
	}
}
