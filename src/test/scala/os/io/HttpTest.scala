/*
 * Tests Http.get against an in-process JDK HttpServer. The server replies with a body derived from
 * the request path and answers 404 for /missing. The test checks that the download creates
 * parents, truncates earlier content, works for a bare file name and raises IOException on an
 * error status.
 */
package os.io

import java.io.IOException
import java.net.{InetSocketAddress, URL}

import com.sun.net.httpserver.HttpServer
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.annotation.meta.getter

class HttpTest {

  @(Rule @getter) val tmp = new TemporaryFolder
  def dir: Directory = tmp.getRoot

  /**
   * /big returns 100000 characters, enough to need many buffer reads.
   */
  def body(path: String): String = if (path == "/big") "0123456789" * 10000 else "body of " + path

  @Test def downloadSavesExactlyTheBody(): Unit = {
    // Port 0 asks the OS for a free port. The real port is read back from getAddress in url.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => {
      val path = exchange.getRequestURI.getPath
      val bytes = body(path).getBytes("UTF-8")
      // The exact length is declared, so the response is sent with a fixed length rather than
      // chunked.
      exchange.sendResponseHeaders(if (path == "/missing") 404 else 200, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    try {
      def url(path: String) = new URL(s"http://127.0.0.1:${server.getAddress.getPort}$path")
      val file = dir + "a/b/page.txt"
      Http.get(url("/big"), file)
      assertEquals(body("/big"), file.readAllChars())
      // The earlier content is longer than the next body, so any bytes left over would show up in
      // the comparison.
      file.write("a much longer earlier content of this file")
      Http.get(url("/two"), file)
      assertEquals("body of /two", file.readAllChars())
      val bare = File("os-io-bare.txt")
      try { Http.get(url("/bare"), bare); assertEquals("body of /bare", bare.readAllChars()) } finally bare.delete()
      // A 404 must raise IOException instead of saving the error body.
      try { Http.get(url("/missing"), dir + "m.txt"); fail() }
      catch { case _: IOException => }
    } finally server.stop(0)
  }
}
