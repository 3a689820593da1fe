// The Application that Robolectric starts the app in (robolectric.properties): it installs the
// device stand-ins from stubs/ before any of the app's code runs.
package com.lornerix.interweb.stubs

import android.app.Application

class StubbedApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        super.onCreate()
    }
}
