package viewmodel

import androidx.lifecycle.ViewModel

/**
 * The app's view model base: onDispose runs when the view model is cleared.
 */
abstract class BaseViewModel : ViewModel() {
    open fun onDispose() {
    }

    override fun onCleared() {
        onDispose()
    }
}
