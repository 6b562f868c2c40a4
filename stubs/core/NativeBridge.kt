// Stand-in for the engine's native library bridge (a native library that can't be had); nothing calls into it.
package core

class NativeBridge
