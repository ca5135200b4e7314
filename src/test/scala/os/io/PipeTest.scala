/*
 * Tests the Input and Output pipe operators (< and >), chunked readBytes, and the IO.copy and
 * close helpers. Tracked and anonymous streams record whether, and how many times, each stream is
 * closed.
 */
package os.io

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, IOException, InputStream, OutputStream}
import java.nio.channels.Channels
import java.nio.charset.StandardCharsets.UTF_8

import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.annotation.meta.getter

class PipeTest {

  @(Rule @getter) val tmp = new TemporaryFolder
  def dir: Directory = tmp.getRoot

  class Tracked(bytes: Array[Byte]) extends ByteArrayInputStream(bytes) {
    var closed = false
    /**
     * Only records the call and leaves the byte array readable.
     */
    override def close(): Unit = closed = true
  }

  // Job 4: read incrementally

  @Test def readBytesHandsOnExactlyTheBytesRead(): Unit = {
    val file = dir + "n.txt"
    file.write("0123456789")
    val out = new ByteArrayOutputStream
    // With 10 bytes and a chunk size of 4, the chunks are expected to be 4, 4 and 2 bytes long.
    file.readBytes(4) { chunk => assertTrue(chunk.length <= 4); out.write(chunk) }
    assertEquals("0123456789", out.toString("UTF-8"))
  }

  @Test def readBytesClosesTheStreamWhenTheCallbackThrows(): Unit = {
    val in = new Tracked("abc".getBytes(UTF_8))
    // The ascription converts the InputStream to Input implicitly.
    try { (in: Input).readBytes(2)(_ => throw new IllegalStateException); fail() }
    catch { case _: IllegalStateException => }
    assertTrue(in.closed)
  }

  // Job 11: pipes

  @Test def pipes(): Unit = {
    val file = dir + "p/out.txt"
    file < "abc".getBytes(UTF_8)
    assertEquals("abc", file.readAllChars())
    val out = new ByteArrayOutputStream
    // > sends the file to out, and the next two lines append "d" and "e" through a stream and
    // through a channel.
    file > out
    (new ByteArrayInputStream("d".getBytes(UTF_8)): Input) > out
    ("e".getBytes(UTF_8): Input) > Channels.newChannel(out)
    assertEquals("abcde", out.toString("UTF-8"))

    file < new ByteArrayInputStream("f".getBytes(UTF_8))
    assertEquals("f", Input(file).readAllChars())
    file < Channels.newChannel(new ByteArrayInputStream("g".getBytes(UTF_8)))
    assertArrayEquals("g".getBytes(UTF_8), Input(file).readAllBytes)
    file.write(new ByteArrayInputStream("h\u00e9".getBytes(UTF_8)))
    assertEquals("h\u00e9", Input(new java.io.FileInputStream(file)).readAllChars(UTF_8))
  }

  @Test def outputStreamIsHandedOutOnce(): Unit = {
    val output: Output = new ByteArrayOutputStream
    output < "x".getBytes(UTF_8)
    // An Output made from a plain OutputStream may be used once. The second use must throw
    // IOError.
    try { output < "y".getBytes(UTF_8); fail() }
    catch { case _: IOError => }
  }

  // Job 12: stream helpers

  @Test def copyClosesBothStreams(): Unit = {
    val in = new Tracked("data".getBytes(UTF_8))
    var closed = false
    val out = new ByteArrayOutputStream { override def close(): Unit = closed = true }
    IO.copy(in, out)
    assertEquals("data", out.toString("UTF-8"))
    assertTrue(in.closed && closed)
  }

  @Test def copyClosesBothStreamsOnFailure(): Unit = {
    var closed = 0
    val in = new InputStream {
      def read(): Int = throw new IOException("read")
      // close also throws, and the test expects the original "read" exception to win while both
      // streams are still closed.
      override def close(): Unit = { closed += 1; throw new IOException("close") }
    }
    val out = new OutputStream {
      def write(b: Int): Unit = ()
      override def close(): Unit = closed += 1
    }
    try { IO.copy(in, out); fail() }
    catch { case e: IOException => assertEquals("read", e.getMessage) }
    assertEquals(2, closed)
  }

  @Test def closeSkipsNullAndSwallowsOnlyIOException(): Unit = {
    // Runs the same checks on IO.close and on close.
    for (quietly <- Seq[java.io.Closeable => Unit](IO.close, close)) {
      quietly(null)
      // The lambda becomes a Closeable through SAM conversion.
      quietly(() => throw new IOException)
      try { quietly(() => throw new IllegalStateException); fail() }
      catch { case _: IllegalStateException => }
    }
  }
}
