/*
 * Singleton () -> Long that returns System.nanoTime() on each call.
 */
package unnamed

object NanoTimeFunction : () -> Long by System::nanoTime
