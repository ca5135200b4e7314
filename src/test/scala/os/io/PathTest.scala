/*
 * Tests Path building with / from strings and Paths, the name and parent accessors, normalization
 * in asString, and the implicit conversions to and from java.nio.file.Path.
 */
package os.io

import java.nio.file.Paths

import org.junit.Assert._
import org.junit.Test

class PathTest {

  @Test def operatorsNameAndParent(): Unit = {
    val path = Path("a", "b") / "c.txt"
    assertEquals(Path("a/b/c.txt"), path)
    assertEquals("c.txt", path.name)
    assertEquals(Path("a/b"), path.parent)
    assertEquals(Path("a/b/c/d"), Path("a/b") / Path("c/d"))
  }

  /**
   * assertSame checks that a single-name path returns the shared Path.Empty object, not just an
   * equal one.
   */
  @Test def singleNameHasEmptyParent(): Unit = assertSame(Path.Empty, Path("a").parent)

  @Test def asStringIsNormalizedButEqualityIsNot(): Unit = {
    val path = Path("a/../b")
    // "a/../b" normalizes to "b" only in asString. Equality compares the unnormalized form.
    assertEquals("b", path.asString)
    assertNotEquals(Path("b"), path)
  }

  @Test def implicitConversions(): Unit = {
    val path: Path = "x/y"
    val javaPath: java.nio.file.Path = path
    assertEquals(Paths.get("x/y"), javaPath)
    val back: Path = javaPath
    assertEquals(path, back)
  }
}
