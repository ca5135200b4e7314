package os.io

import java.io.{InputStream, OutputStream}
import java.nio.channels.{Channels, ReadableByteChannel}

/**
 * A destination for bytes, that can be read from a variety of sources.
 */
trait Output{
  /**
    * The stream that bytes are written to.
    */
  def outputStream(): OutputStream

  /**
    * Accepts [[Input]] and pumps all bytes in it into this [[Output]].
    */
  def < (input: Input): Unit = {
    IO.copy(input.inputStream(), outputStream())
  }

  /**
   * Copies all bytes of the given stream into this [[Output]].
   */
  def write(input: InputStream): Unit = IO.copy(input, outputStream())

  def < (input: InputStream): Unit = IO.copy(input, outputStream())

  /**
   * Write from the given `ReadableByteChannel`.
   */
  def <(channel: ReadableByteChannel): Unit = {
    // The channel is adapted to a stream, so the same byte copy serves streams and channels alike.
    IO.copy(Channels.newInputStream(channel), outputStream())
  }

}
object Output {

  implicit def outputStreamWrapper(output: OutputStream): Output = new Output {
    // The wrapped stream can be handed out only once; a second request throws IOError.
    private var used = false
    def outputStream = {
      if (used) throw new IOError("Output stream is closed")
      used = true
      output
    }
  }
}
