package os.io

import java.net.URL

/**
 * The README's example: writes, reads, copies and prints a small tree under the directory given
 * first, and saves the URL given second, if any, into it.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val root = Directory(args(0))
    val notes = root / "notes" + "hello.txt"
    notes.write("Hello from os.io\n")
    print(notes.readAllChars())

    val copy = root / "copy"
    copy.clear()
    (root / "notes").copyTo(copy)(_.name.endsWith(".txt"))
    if (args.length > 1) Http.get(new URL(args(1)), root + "page.html")
    root.print()
  }
}
