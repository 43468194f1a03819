// Stand-in for Compose's ComposableLambdaImpl: a composable lambda called with the composer.
package androidx.compose.runtime.internal

@Suppress("UNCHECKED_CAST")
class ComposableLambdaImpl(private val block: Function<*>) {
    operator fun invoke(composer: Any?, changed: Any?): Any? =
        (block as Function2<Any?, Any?, Any?>).invoke(composer, changed)

    operator fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? =
        (block as Function3<Any?, Any?, Any?, Any?>).invoke(scope, composer, changed)
}
