package landscapes

/** A pick in the new-landscapes list: the landscape and the list entry it came from. */
class LandscapeSelection(val landscapeId: String?, val itemId: String)
