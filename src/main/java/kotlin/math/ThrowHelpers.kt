/*
 * Static helpers each throw one exception built from their arguments and never return normally;
 * @JvmStatic lets Java call them on the class, and the callback casts its input to Boolean and
 * discards it.
 */
package kotlin.math

import androidx.activity.result.ActivityResultCallback
import androidx.startup.StartupException

/**
 * Shared throw helpers, plus an activity result callback that only checks the result is a Boolean.
 */
class ThrowHelpers : ActivityResultCallback<Any?> {

    companion object {

        @JvmStatic
        fun throwIllegalArgument(message: String) {
            throw IllegalArgumentException(message)
        }

        @JvmStatic
        fun throwIllegalState(message: String) {
            throw IllegalStateException(message)
        }

        @JvmStatic
        fun throwIllegalArgumentValue(value: Any) {
            throw IllegalArgumentException(value.toString())
        }

        @JvmStatic
        fun throwIllegalStateWithPrefix(value: Any?, prefix: String) {
            // The prefix comes first with no separator, so a prefix "id=" and value 5 give "id=5",
            // and a null value prints as "null".
            throw IllegalStateException("$prefix$value")
        }

        @JvmStatic
        fun throwIllegalStateWithDetails(prefix: String, a: Any?, b: Any?, c: Any?, d: Any?) {
            // The four values are appended directly after the prefix with no separators, so a
            // prefix "p" with 1, 2, null, 3 gives "p12null3".
            throw IllegalStateException("$prefix$a$b$c$d")
        }

        @JvmStatic
        fun throwIndexOutOfBounds(message: String) {
            throw IndexOutOfBoundsException(message)
        }

        @JvmStatic
        fun throwNoSuchElement() {
            throw NoSuchElementException()
        }

        @JvmStatic
        fun throwStartupError() {
            throw StartupException()
        }

        /**
         * Throws a StartupException with no message, just as throwStartupError does.
         */
        @JvmStatic
        fun throwStartupFailure() {
            throw StartupException()
        }
    }

    override fun onActivityResult(result: Any?) {
        // A null or non-Boolean result makes this cast throw, and the cast value is not used.
        result as Boolean
    }
}
