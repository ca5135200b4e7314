/*
 * Wraps a filesystem path as a file that is both a byte source and a byte sink, with operations to
 * create, copy, move, link, delete, read and write it. Several write paths first create the parent
 * directory, so callers need not prepare folders. Each operation opens its own stream or calls
 * java.nio Files directly, and equality, hashing and display depend on the path alone.
 */
package os.io

import java.io.{BufferedWriter, FileInputStream, FileOutputStream, FileWriter, InputStream, OutputStream, OutputStreamWriter}
import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.{Files, LinkOption, NoSuchFileException, OpenOption,
                      Paths, StandardCopyOption, StandardOpenOption}
import java.nio.file.attribute.FileTime
import scala.collection.mutable.ArrayBuffer

class File(path: java.nio.file.Path)
  extends Path(path) with Input with Output {
  
  /**
   * Evaluated on first use; a path with no parent, such as a bare file name, gets the empty path,
   * which stands for the current directory.
   */
  lazy val directory = new Directory(Option(path.getParent).getOrElse(Path.Empty.path))
  lazy val jFile: java.io.File = path.toFile

  def inputStream(): InputStream = new FileInputStream(jFile)

  /**
   * Missing parent folders are made first; a bare name has no parent file, so nothing is created.
   * FileOutputStream then truncates any existing content.
   */
  override def outputStream() = {
    val parentFile = jFile.getParentFile
    if (parentFile != null) parentFile.mkdirs()
    new FileOutputStream(jFile)
  }

  def create(): Unit = {
    if (!directory.exists()) directory.create()
    Files.createFile(path)
  }

  /**
   * With no copy options, the copy fails when the target already exists.
   */
  def copyTo(file: File) = {
    file.directory.create()
    Files.copy(path, file.path)
  }

  /**
   * A missing file is silently ignored; other failures still propagate.
   */
  def delete() = {
    try Files.delete(path)
    catch {case _: NoSuchFileException => }
  }

  def exists(followLinks: Boolean = true) =
    if (followLinks) Files.exists(path)
    else Files.exists(path, LinkOption.NOFOLLOW_LINKS)

  def getLastModifiedTime(followLinks: Boolean = true): FileTime = {
    if (followLinks) Files.getLastModifiedTime(path)
    else Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS)
  }

  /**
   * Makes this path a symbolic link pointing at the given file.
   */
  def link(file: File): Unit = Files.createSymbolicLink(jFile.toPath, file.jFile.toPath)
  
  /**
   * By default the move is atomic and refuses to replace an existing target; an atomic move across
   * filesystems throws instead of falling back to copying.
   */
  def moveTo(file: File, replaceExisting: Boolean = false, atomicMove: Boolean = true): Unit = {
    var options = List.empty[StandardCopyOption]
    if (replaceExisting) options ::= StandardCopyOption.REPLACE_EXISTING
    if (atomicMove) options ::= StandardCopyOption.ATOMIC_MOVE

    Files.move(jFile.toPath, file.jFile.toPath, options:_*)
  }

  /**
   * Unlike directory, a bare name with no parent yields null here rather than the current
   * directory.
   */
  override def parent: Directory = path.getParent match {
    case null => null
    case parent => new Directory(parent)
  }

  def readAllBytes() = Files.readAllBytes(path)
  def readAllChars(cs: Charset = File.DefaultCharset) = Input(this).readAllChars(cs)

  def write(outputStream: OutputStream) = Files.copy(path, outputStream)
  def write(bytes: Array[Byte]) = Files.write(path, bytes)
  /**
   * The defaults give WRITE, TRUNCATE_EXISTING and CREATE, which replace any content. append=true
   * swaps truncation for APPEND, and create=false makes a missing file an error. The encoder from
   * newEncoder reports unmappable characters, so they raise an exception.
   */
  def write(chars: CharSequence, charSet: Charset = File.DefaultCharset, append: Boolean = false, create: Boolean = true): Unit = {
    if (!directory.exists()) directory.create()

    val opts = new ArrayBuffer[OpenOption](3)
    opts += StandardOpenOption.WRITE
    if (append) opts += StandardOpenOption.APPEND else opts += StandardOpenOption.TRUNCATE_EXISTING

    if (create) opts += StandardOpenOption.CREATE

    val out = Files.newOutputStream(path, opts:_*)
    val writer = new BufferedWriter(new OutputStreamWriter(out, charSet.newEncoder()))
    try writer.append(chars)
    finally if (writer != null) writer.close()
  }

  /**
   * FileWriter encodes with the platform default charset and truncates the file, and the parent
   * directory is not created here; the writer is closed even if the callback throws.
   */
  def write(w: BufferedWriter => Unit): Unit = {
    var writer: BufferedWriter = null

    try {
      writer = new BufferedWriter(new FileWriter(jFile))
      w(writer)
    } finally {
      if (writer != null) writer.close()
    }
  }

  private def isLink = Files.isSymbolicLink(path)

  /**
   * Prefixes symbolic links with "l " and other paths with "- ", e.g. "- a/b.txt".
   */
  override def toString() = (if (isLink) "l " else "- ") + path

  override def hashCode(): Int = path.hashCode

  override def equals(that: Any): Boolean = that match {
    case other: File => path == other.path
    case _ => false
  }
}

object File {
  def apply(first: String, more: String*) = new File(Paths.get(first, more:_*))

  /** Implicitly converts java.io.File instances to File */
  implicit def fromJFile(file: java.io.File): File = new File(file.toPath)
  /** Implicitly converts Strings to File */
  implicit def fromString(path: String): File = File(path)
  /** Implicitly converts Files to java.io.Files  */
  implicit def toJFile(file: File): java.io.File = if (file == null) null else file.path.toFile()
  /** Implicitly converts Files to java.nio.file.Path */
  implicit def toJPath(file: File): java.nio.file.Path = file.path

  val DefaultCharset = StandardCharsets.UTF_8

  /**
   * Separates entries of a path list, such as ':' on Unix and ';' on Windows, not name components.
   */
  val PathSeparator = java.io.File.pathSeparatorChar
}
