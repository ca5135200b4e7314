package os.io

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream, InputStreamReader}
import java.nio.channels.{Channels, WritableByteChannel}
import java.nio.charset.Charset

/**
 * A source of bytes, which can be piped to an output stream or a channel.
 */
trait Input {
  /**
   * The InputStream that this input reads its bytes from.
   */
  def inputStream(): InputStream

  /**
    * Pumps the output of this [[Input]] to the provided output stream,
    * by copying bytes from its `inputStream` to the `outputStream`, similar
    * to a Bash pipe (`|`) or redirect.
    */
  def > (output: java.io.OutputStream): Unit = IO.copy(inputStream(), output)

  /**
    * Pumps the output of this [[Input]] to the provided [[WritableByteChannel]],
    * by copying bytes from its `inputStream` to the `channel`, similar
    * to a Bash pipe (`|`) or redirect.
    */
  def > (channel: WritableByteChannel): Unit = IO.copy(inputStream(), Channels.newOutputStream(channel))

  /**
   * Reads this input incrementally, calling the given callback with each new
   * array of bytes that becomes available. You can then decide what to do with
   * the data: write it to a file, buffer it in memory, decode it into text, etc..
   *
   * @param bufferSize How large of a byte buffer to use; the callback can be
   *                   called with at most `bufferSize` bytes at once
   * @param f the callback that is called with the array of bytes.
   *          May be called multiple times, with the same underlying `Array[Byte]`
   *          having different data loaded into it; a shorter chunk comes as a new array
   *          that holds just the bytes read. Is never called with `null`
   */
  def readBytes(bufferSize: Int = 4096)(f: Array[Byte] => Unit): Unit = {
    val input = inputStream()

    try {
      val buffer = new Array[Byte](bufferSize)
      var bytes = input.read(buffer)

      // read gives -1 only at end of stream; a zero-byte read keeps the loop going.
      while (bytes != -1) {
        f(if (bytes == bufferSize) buffer else java.util.Arrays.copyOf(buffer, bytes))
        bytes = input.read(buffer)
      }
    } finally {
      // The stream is closed even when the callback throws.
      close(input)
    }
  }
}
object Input{
  /**
   * Any `java.io.InputStream` is directly a [[os.io.Input]]
   */
  implicit def inputStreamToInput(inputStream: java.io.InputStream): Input = {
    new JavaInputStream(inputStream)
  }
  private class JavaInputStream(val inputStream: InputStream) extends Input

  /** An implicit conversion from [[Input]] to [[InputStream]]. */
  implicit def inputToInputStream(input: Input): InputStream = input.inputStream

  /**
   * Wraps a by-name `InputStream` argument, so that you can call
   * `.readAllBytes`, `.readAllChars()`, etc. on it.
   */
  def apply(input: => java.io.InputStream) = new InputWrapper(input)
  class InputWrapper(input: => java.io.InputStream) {
    def readAllBytes: Array[Byte] = {
      val output = new ByteArrayOutputStream()
      // The by-name argument is evaluated once here, so each call opens a fresh stream.
      val in = input
      try copy(in, output) finally close(in)

      output.toByteArray
    }

    def readAllChars(cs: Charset = File.DefaultCharset): String = {
      val builder = new java.lang.StringBuilder

      // A decoder from newDecoder() reports malformed input as an error instead of substituting
      // replacement characters.
      val reader = new InputStreamReader(input, cs.newDecoder())
      try copy(reader, builder) finally close(reader)

      builder.toString()
    }
  }
  def apply(input: Input) = new InputWrapper(inputToInputStream(input))

  /**
   * Neither stream is closed here; the caller owns both.
   */
  private def copy(from: java.io.InputStream, to: java.io.OutputStream): Unit  = {
    val buffer = new Array[Byte](4096)
    var bytes = from.read(buffer)
    while (bytes != -1) {
      to.write(buffer, 0, bytes)
      bytes = from.read(buffer)
    }
  }

  private def copy(from: java.lang.Readable, to: java.lang.Appendable): Unit = {
    val buffer = java.nio.CharBuffer.allocate(2048)
    while (from.read(buffer) != -1) {
      // flip exposes the characters just read to append; without it append would see only the
      // empty remainder. clear then readies the buffer for the next read.
      buffer.flip()
      to.append(buffer)
      buffer.clear()
    }
  }
  implicit def array(array: Array[Byte]): Input = new Input {
    // Each call opens a new stream over the same array, so this input can be read any number of
    // times.
    def inputStream = new ByteArrayInputStream(array)
  }
}
