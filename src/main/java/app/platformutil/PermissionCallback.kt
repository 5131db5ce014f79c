package app.platformutil

/** The result of a permission request made through [PermissionDispatcher]. */
abstract class PermissionCallback {
    abstract fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray)
}
