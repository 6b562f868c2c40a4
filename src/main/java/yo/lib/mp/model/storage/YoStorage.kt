package yo.lib.mp.model.storage

/** The app's storages; the landscape storage is reached as YoStorage.landscapeStorage. */
object YoStorage
