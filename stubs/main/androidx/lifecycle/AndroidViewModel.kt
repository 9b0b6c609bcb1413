// Stand-in for androidx.lifecycle.AndroidViewModel, whose Android build is not served here:
// a ViewModel that holds the Application it was created with.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
