package landscapes

/** An entry of the new-landscapes list: its id and the name shown. */
class LandscapeItem(val id: String, val title: String)
