// Stand-in for androidx.startup's StartupException (artifact excluded): the no-argument constructor the app calls.
package androidx.startup

class StartupException : RuntimeException()
