// Library-only kinds of unnamed.TaskSupplier (src/main/java/unnamed/TaskSupplier.kt): R8-renamed
// AndroidX and kotlin lambdas that no public API spells.
package unnamed

import androidx.activity.ComponentActivity

import kotlin.jvm.internal.KTypeParameterBase
import kotlin.time.AbstractLongTimeSource

            0 -> return AbstractLongTimeSource.a(arg as AbstractLongTimeSource)
            2 -> return ComponentActivity.c(arg as ComponentActivity)
            3 -> return KTypeParameterBase.a(arg as KTypeParameterBase)
