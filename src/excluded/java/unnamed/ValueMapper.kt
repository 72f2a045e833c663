// Library-only kinds of unnamed.ValueMapper (src/main/java/unnamed/ValueMapper.kt): R8-renamed
// kotlin.time helpers that the app never reaches and that no public API spells.
package unnamed

import kotlin.time.InstantKt

            5 -> return InstantKt.b(input as Char)
            6 -> return InstantKt.e(input as Char)
            7 -> return InstantKt.c(input as Char)
            8 -> return InstantKt.a(input as Char)
            9 -> return InstantKt.f(input as Char)
            10 -> return InstantKt.d(input as Char)
