package app.creature

/** An owner of landscapes that tells its characters where they are hosted. */
interface HostProvider {
    fun getHost(): Host?
}
