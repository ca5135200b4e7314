/*
 * Downloads a URL into a file. It opens the connection, creates the file's folder if it is
 * missing, then streams the response body into the file, replacing its old content.
 */
package os.io

import java.net.{HttpURLConnection, URL}
import java.nio.channels.{Channels, FileChannel, ReadableByteChannel}
import java.nio.file.StandardOpenOption
import java.util.EnumSet

object Http {
  /**
    * Saves the given URL to the given location on the file system.
    */
  def get(url: URL, file: File): Unit = {

    val con = url.openConnection().asInstanceOf[HttpURLConnection]
    // Both timeouts are in milliseconds, so a stalled connect or read fails after ten seconds.
    con.setReadTimeout(10000)
    con.setConnectTimeout(10000)

    val parent = file.directory
    if (!parent.exists()) parent.create()

    var readableChannel: ReadableByteChannel = null
    var fileChannel: FileChannel = null
    try{
      readableChannel = Channels.newChannel(con.getInputStream)
      fileChannel = FileChannel.open(file, EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE,
        StandardOpenOption.TRUNCATE_EXISTING))
      fileChannel.transferFrom(readableChannel, 0, Long.MaxValue)
    }finally{
      close(readableChannel)
      close(fileChannel)
    }

  }
}
