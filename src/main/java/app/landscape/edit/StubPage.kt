/*
 * Edit step that, on start, requests a string result, logs it, then calls finish().
 */
package app.landscape.edit

import core.Logger

class StubPage(): EditStep() {
    override fun onStop() {
    }

    override fun onStart() {
        host.window.resultProvider.requestResult { result: String ->
            Logger.info("dummy result: $result")
            finish()
        }
    }
}
