package features

/**
 * Switches for trying the editor; both off give the normal flow.
 */
object DebugFlags {
    var useStubPage = false
    var skipHintPageOnBack = false
}
