/*
 * An unchecked exception carrying only a message, thrown when a wrapped output stream is requested
 * twice.
 */
package os.io

class IOError(message: String) extends RuntimeException(message)
