package os.io

import java.io.{IOException, PrintStream}
import java.nio.file.{DirectoryStream, FileVisitResult, Files, Paths, SimpleFileVisitor}
import java.nio.file.attribute.BasicFileAttributes
import java.security.SecureRandom

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.language.implicitConversions
import scala.reflect.ClassTag

class Directory(private[this] val path: java.nio.file.Path) extends os.io.Path(path) {

  // MARK: Operators

  override def /(name: String): Directory = new Directory(path.resolve(name))

  def /(dir: Directory): Directory = new Directory(path.resolve(dir.path))

  def +(name: String): File = new File(path.resolve(name))

  def +(path: os.io.Path): File = new File(this.path.resolve(path.path))

  def +(file: File): File = new File(path.resolve(file.path))

  // MARK: Info

  def exists(): Boolean = Files.exists(path)

  override def parent: Directory = {
    val parent = path.getParent
    // The root and single-name relative paths have no parent, so the result is null.
    if (parent == null) null else new Directory(parent)
  }

  // MARK: Utils

  override def toString(): String = "d " + path

  override def equals(_that: Any): Boolean = _that match {
    case that: Directory => path == that.path
    case _               => false
  }

  // MARK: Operations

  def clear(): Unit = {
    if(exists()) {
      Files.walkFileTree(path, new SimpleFileVisitor[java.nio.file.Path] {
        override def visitFile(file: java.nio.file.Path, attrs: BasicFileAttributes): FileVisitResult = {
          Files.delete(file)
          FileVisitResult.CONTINUE
        }

        override def postVisitDirectory(p: java.nio.file.Path, exception: IOException): FileVisitResult = {
          // A failure while listing a directory is rethrown, which aborts the whole walk. Anything
          // already deleted stays deleted.
          if(exception == null) {
            // The walk visits the root directory last, so it stops there and the root itself is
            // kept. Only its contents are removed.
            if(p != path) {
              Files.delete(p)
              FileVisitResult.CONTINUE
            } else FileVisitResult.TERMINATE // self
          } else throw exception
        }
      })
    }
  }

  def create(): Directory = {
    Files.createDirectories(this.path)
    this
  }

  def createTempFile(prefix: String = "", suffix: String = "tmp"): File = {
    var number = Directory.random.nextLong
    // Math.abs(Long.MinValue) is still negative
    number = if(number == Long.MinValue) 0 else Math.abs(number)
    // Only a path is built and no file is created. For example, prefix "log" and number 42 give
    // "log42.tmp".
    val name = prefix + number + "." + suffix
    this + name
  }

  def copyTo(destination: Directory)(accept: File => Boolean = _ => true): Unit = {
    // Each accepted file keeps its path relative to this directory under destination.
    traverse(file => if(accept(file)) file.copyTo(destination + relativize(file).get))
  }

  def delete(): Unit = {
    clear()
    // Files.delete refuses a non-empty directory, so clear must run first. If the directory is
    // missing, clear does nothing and this call throws.
    Files.delete(path)
  }

  def filter(p: File => Boolean): Seq[File] = {
    val files = mutable.ArrayBuffer[File]()
    traverse(file => if(p(file)) files += file)
    files
  }

  def find(p: File => Boolean): Option[File] = {
    // This non-local return leaves the lambda by throwing, so the walk stops at the first match
    // instead of visiting the rest of the tree.
    traverse(file => if(p(file)) return Some(file))
    None
  }

  def print(out: PrintStream = java.lang.System.out, depth: Int = Int.MaxValue): Unit = {
    def print(directory: Directory, out: PrintStream, depth: Int, padding: String, first: Boolean): Unit = {
      val newPadding = padding + "  "
      val newDepth = depth - 1

      if(first) out.println(directory)
      else {
        out.print(padding)
        out.print(directory.name)
        out.println("/")
      }

      directory.stream[File] { file =>
        out.print(newPadding)
        out.println(file.name)
      }

      // With depth 0, only the files directly under this directory are listed. Each nested level
      // uses one unit of depth.
      if(depth > 0) directory.stream[Directory] { dir =>
        print(dir, out, newDepth, newPadding, first = false)
      }
    }

    print(this, out, depth, "", first = true)
  }

  def relativize(file: File): Option[File] = {
    try {
      Some(new File(this.path.relativize(file.path)))
    } catch {
      // Path.relativize throws IllegalArgumentException when only one of the two paths has a root.
      // In copyTo, this None makes the get throw.
      case _: IllegalArgumentException => None
    }
  }

  /**
   * Similar to [[traverse()]], traverses the contents of this directory, but it is not recursive.
   *
   * @see [[DirectoryStream]]
   * @param f tell what to do on each entry.
   * @tparam T the type of paths, can be [[Path]], [[File]] or [[Directory]]. In case of [[Path]] the entries are
   *           instances of [[File]] or [[Directory]].
   */
  def stream[T <: os.io.Path : ClassTag](f: T => Unit): Unit = {
    val clazz = implicitly[ClassTag[T]].runtimeClass
    var stream: DirectoryStream[java.nio.file.Path] = null
    try {
      stream = Files.newDirectoryStream(path)
      stream.asScala.foreach { p =>
        // The branch is chosen by the runtime class. Any type other than Path or File falls
        // through to the directory-only case.
        if(clazz == classOf[os.io.Path]) {
          if(Files.isDirectory(p)) f(new Directory(p).asInstanceOf[T])
          else f(new File(p).asInstanceOf[T])
        } else if(clazz == classOf[File]) {
          if (!Files.isDirectory(p)) f(new File(p).asInstanceOf[T])
        } else if(Files.isDirectory(p)) f(new Directory(p).asInstanceOf[T])
      }
    } finally close(stream)
  }

  /**
   * Recursively traverses the files of this directory.
   *
   * @see [[Files.walkFileTree]]
   * @param f tell what to do on each file.
   * @return the [[Files.walkFileTree]] result.
   */
  def traverse(f: File => Unit): java.nio.file.Path = {
    // Only regular entries reach f. Directories themselves are never passed.
    Files.walkFileTree(path, new SimpleFileVisitor[java.nio.file.Path] {
      override def visitFile(p: java.nio.file.Path, attrs: BasicFileAttributes): FileVisitResult = {
        f(new File(p))
        FileVisitResult.CONTINUE
      }
    })
  }

}

object Directory {

  implicit def fromJFile(jFile: java.io.File): Directory = new Directory(jFile.toPath)
  implicit def fromString(path: String): Directory = apply(path)
  implicit def toJFile(directory: Directory): java.io.File = directory.path.toFile
  implicit def toPath(directory: Directory): java.nio.file.Path = directory.path

  /**
   * Create a new directory with the specified path. Note that it supports relative paths!
   *
   * @param first the root path, can be absolute or relative;
   * @param more optional following directories.
   * @return [[Directory]] for the specified path.
   */
  def apply(first: String, more: String*): Directory = new Directory(Paths.get(first, more: _*))

  /**
   * Create new temporary directory using the following format:
   * {{{
   * java.io.tmpdir/<directory or the caller class>/<the caller method name>
   * }}}
   *
   * @param dir the directory to create, relative to [[Directory.TmpDir]]; if null, the caller class and method are used;
   * @param clear true if the directory needs to be cleared if it exists.
   * @return the created directory.
   */
  def createTemp(dir: Directory = null, clear: Boolean = true): Directory = {
    val directory = {
      if(dir == null) {
        // Frame 0 is getStackTrace itself, and frames in this companion object (default-argument
        // helpers, temporary) are skipped. For example, caller a.b.C in method run gives
        // TmpDir/a/b/C/run. The get throws if every frame belongs here.
        val trace = Thread.currentThread.getStackTrace.drop(1).find(_.getClassName != "os.io.Directory$").get
        apply(trace.getClassName.replace('.', '/'), trace.getMethodName)
      } else dir
    }
    // Path.resolve returns an absolute argument unchanged, so an absolute dir is used as is rather
    // than placed under TmpDir.
    val tempDir = TmpDir / directory
    tempDir.create()
    if(clear) tempDir.clear()
    tempDir
  }

  /**
   * Create new temporary directory using the following format:
   * {{{
   * java.io.tmpdir/<directory or the caller class>/<the caller method name>
   * }}}
   * Furthermore, will pass the created directory to the specified function, and will remove it (recursively) when
   * the function is applied, unless `delete` is false.
   *
   * Usage example:
   * {{{
   *   Directory.temporary(path = "foo/bar") { directory =>
   *     // "directory" is "java.io.tmpdir/foo/bar" and it's empty
   *     // and will be deleted after this block
   *   }
   * }}}
   *
   * @see [[createTemp]]
   * @param path the directory to create, relative to [[Directory.TmpDir]];
   * @param f the function to apply with the temporary directory;
   * @param delete true if the created directory needs to be removed after function application.
   */
  def temporary(path: Directory = null, delete: Boolean = true)(f: Directory => Unit): Unit = {
    var directory: Directory = null
    try {
      directory = createTemp(path, clear = true)
      f(directory)
    } finally if(directory != null && delete) directory.delete()
  }

  lazy val random: SecureRandom = new SecureRandom
  lazy val TmpDir: Directory = Directory(java.lang.System.getProperty("java.io.tmpdir"))
  lazy val UserDir: Directory = Directory(java.lang.System.getProperty("user.dir"))
  lazy val UserHome: Directory = Directory(java.lang.System.getProperty("user.home"))
  lazy val Empty = apply("")

}
