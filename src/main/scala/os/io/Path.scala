/*
 * Wraps a java.nio.file.Path with "/" resolution, a null-free parent and equality by the wrapped
 * path; the companion builds paths from strings and converts implicitly to and from the Java type.
 */
package os.io

import java.nio.file.Paths
import scala.language.implicitConversions

class Path(val path: java.nio.file.Path) {
  lazy val name = path.getFileName.toString
  def /(other:  String) = new Path(path.resolve(other))
  def /(other:  Path)   = new Path(path.resolve(other.path))
  /**
   * getParent gives null for a root or single-name path, which maps to Path.Empty.
   */
  def parent = path.getParent() match {
    case null => Path.Empty
    case p    => new Path(p)
  }
  def asFile()                      = new File(path)
  /**
   * Normalizes first, so "a/./b" gives "a/b", unlike toString.
   */
  lazy val asString                 = path.normalize.toString
  override def toString()           = path.toString
  override def hashCode(): Int      = path.hashCode()
  /**
   * Compares unnormalized paths, so "a/./b" and "a/b" differ.
   */
  override def equals(_that: Any)   = _that match {
    case other: Path => this.path == other.path;
    case _ => false
  }
}

object Path {
  val Empty                                               = apply("")
  implicit def fromString(path: String): Path             = new Path(Paths get path)
  implicit def fromJavaPath(javaPath: java.nio.file.Path) = new Path(javaPath)
  implicit def toJavaPath(path: Path)                     = path.path
  def apply(path: String, more:String*)                   = new Path(Paths get (path, more: _*))
}
