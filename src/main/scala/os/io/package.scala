package os

import java.io.{Closeable, IOException}

package object io {
  // Closes quietly: a null argument is skipped and an IOException is ignored.
  def close(c: Closeable): Unit = {
    try {
      if (c != null) c.close()
    } catch {
      // Only IOException is ignored; runtime exceptions from close still reach the caller.
      case e: IOException =>
    }
  }
}
