// Library-only kind of unnamed.SslContextFactory (src/main/java/unnamed/SslContextFactory.java): an
// R8-renamed Kotlin lambda that no public API spells.
import kotlin.text.CharDirectionality;
                case 0:
                    return CharDirectionality.a();
