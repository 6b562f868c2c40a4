package guide


/**
 * A guide that asks for a runtime permission. One flagged first ends the prompt chain when it
 * finishes.
 */
abstract class PermissionGuide(host: GuideController) : Guide(host) {
    var isFirst = false
}
