package os.io

import java.io.{Closeable, IOException, InputStream, OutputStream}

object IO {
  // Closes quietly: a null argument is skipped and an IOException is ignored.
  def close(c: Closeable): Unit = {
    try {
      if (c != null) c.close()
    } catch {
      case e: IOException =>
    }
  }

  // Copies everything from input to output, then closes both streams.
  @throws[IOException]
  def copy(input: InputStream, output: OutputStream): Unit = {
    try {
      val buffer = new Array[Byte](4096)
      var bytes = 0
      while ({bytes = input.read(buffer); bytes != -1}) output.write(buffer, 0, bytes)
      output.flush()
    } finally {
      // Both closes run even if reading or writing throws, and a failing input close is swallowed,
      // so output still closes.
      close(input)
      close(output)
    }
  }

}
