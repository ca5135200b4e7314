/*
 * JUnit tests for Directory. The TemporaryFolder rule gives each test a fresh root, reached
 * through dir. Tests build files under that root, run one Directory operation and check the result
 * on disk or in the returned value. tree() builds the shared fixture used by the query and copy
 * tests: three text files and one log file spread over three depths.
 */
package os.io

import java.io.{ByteArrayOutputStream, PrintStream}
import java.nio.file.NoSuchFileException

import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.annotation.meta.getter
import scala.collection.mutable
import scala.reflect.ClassTag

class DirectoryTest {

  // The meta-annotation puts @Rule on the generated public getter, because JUnit cannot see the
  // private field that backs a Scala val.
  @(Rule @getter) val tmp = new TemporaryFolder
  /**
   * getRoot returns a java.io.File, which is converted implicitly to a Directory.
   */
  def dir: Directory = tmp.getRoot

  /** a.txt, b.log, sub/c.txt and sub/deeper/d.txt under dir / "src". */
  def tree(): Directory = {
    val src = dir / "src"
    // Nested names such as sub/deeper/d.txt rely on write creating the missing parents. Each
    // file's content is its own relative name, so the copy test can read the content back as a
    // check.
    Seq("a.txt", "b.log", "sub/c.txt", "sub/deeper/d.txt").foreach(name => (src + name).write(name))
    src
  }

  // Job 6: directory operations

  @Test def directoryOperations(): Unit = {
    val d = (dir / "d" / "e").create()
    assertTrue(d.exists())
    assertEquals(dir / "d", d.parent)
    (d + "f.txt").write("f")
    (d / "sub" + "g.txt").write("g")
    // The test expects clear to remove every file and subdirectory but keep the directory itself.
    d.clear()
    assertTrue(d.exists())
    assertFalse((d + "f.txt").exists())
    assertFalse((d / "sub").exists())
    (d + "h.txt").write("h")
    // The parent d still holds e/h.txt, so this checks that delete removes a non-empty tree.
    d.parent.delete()
    assertFalse((dir / "d").exists())
  }

  /**
   * Deleting a directory that does not exist is expected to throw, not to do nothing.
   */
  @Test(expected = classOf[NoSuchFileException])
  def deleteMissingDirectoryThrows(): Unit = (dir / "missing").delete()

  @Test def createTempFileBuildsOnlyAName(): Unit = {
    val file = dir.createTempFile("log", "txt")
    // The suffix "txt" has no dot, yet the expected name is log<digits>.txt, so a dot is expected
    // to be added between the digits and the suffix.
    assertTrue(file.name, file.name.matches("log\\d+\\.txt"))
    assertEquals(dir, file.directory)
    // createTempFile is expected only to build a name; nothing is created on disk.
    assertFalse(file.exists())
  }

  @Test def operatorsAndRoot(): Unit = {
    assertEquals(File(dir.path + "/p/q"), dir + Path("p/q"))
    assertEquals(File(dir.path + "/r"), dir + File("r"))
    assertEquals(Directory(dir.path + "/s/t"), dir / Directory("s/t"))
    // The filesystem root has no parent, and the test expects null rather than an empty Directory.
    assertNull(Directory("/").parent)
  }

  // Job 7: directory queries

  @Test def queries(): Unit = {
    val src = tree()
    val all = mutable.Set[File]()
    // The expected set holds only the four files and not sub or deeper, so traverse is expected to
    // visit files only, at every depth.
    src.traverse(all += _)
    assertEquals(Set("a.txt", "b.log", "sub/c.txt", "sub/deeper/d.txt").map(src + _), all)
    assertEquals(Set(src + "a.txt", src + "sub/c.txt", src + "sub/deeper/d.txt"),
      src.filter(_.name.endsWith(".txt")).toSet)
    assertEquals(Some(src + "sub/c.txt"), src.find(_.name == "c.txt"))
    assertEquals(None, src.find(_ => false))
    assertEquals(Some(File("sub/c.txt")), src.relativize(src + "sub/c.txt"))
  }

  @Test def findStopsAtTheFirstMatch(): Unit = {
    var calls = 0
    // The predicate matches everything, so a count of 1 shows that find stops at the first match.
    tree().find { _ => calls += 1; true }
    assertEquals(1, calls)
  }

  @Test def streamListsOneLevelByKind(): Unit = {
    val src = tree()
    // The ClassTag picks which kind of entry stream hands on. Asking for Path accepts both files
    // and directories.
    def listed[T <: Path : ClassTag]: Set[Path] = {
      val seen = mutable.Set[Path]()
      src.stream[T](seen += _)
      seen.toSet
    }
    assertEquals(Set(src + "a.txt", src + "b.log"), listed[File])
    assertEquals(Set(src / "sub"), listed[Directory])
    // The nested c.txt and d.txt are absent, so stream lists only one level.
    assertEquals(Set(src + "a.txt", src + "b.log", src / "sub"), listed[Path])
  }

  @Test def relativizeWithOneRootIsNone(): Unit =
    assertEquals(None, Directory("rel").relativize(File("/abs")))

  // Job 8: directory copy

  @Test def copyKeepsRelativePaths(): Unit = {
    val dest = dir / "dest"
    // The filter keeps only .txt files, so b.log is skipped, and nested files keep their relative
    // paths under dest.
    tree().copyTo(dest)(_.name.endsWith(".txt"))
    assertEquals("sub/deeper/d.txt", (dest + "sub/deeper/d.txt").readAllChars())
    assertTrue((dest + "a.txt").exists())
    assertFalse((dest + "b.log").exists())
  }

  // Job 9: directory tree print

  @Test def printTree(): Unit = {
    val src = dir / "src"
    Seq("a.txt", "sub/c.txt", "sub/deeper/d.txt").foreach(name => (src + name).write(name))
    def printed(depth: Int) = {
      val out = new ByteArrayOutputStream
      src.print(new PrintStream(out, true, "UTF-8"), depth)
      out.toString("UTF-8")
    }
    // The expected layout is a "d <path>" header, then two more spaces of indent per level, with
    // directory names ending in "/".
    assertEquals(s"d ${src.path}\n  a.txt\n  sub/\n    c.txt\n    deeper/\n      d.txt\n", printed(Int.MaxValue))
    // At depth 0, direct files are still printed but subdirectories are not.
    assertEquals(s"d ${src.path}\n  a.txt\n", printed(0))
  }

  // Job 10: temporary directories

  @Test def createTempIsNamedAfterTheCaller(): Unit = {
    val d = Directory.createTemp()
    try {
      // The directory is expected under TmpDir, at a path built from the caller's package, class
      // and method names.
      assertEquals(Directory.TmpDir / "os/io/DirectoryTest/createTempIsNamedAfterTheCaller", d)
      (d + "old.txt").write("x")
      // With clear = false, an existing directory of the same name keeps its contents. The default
      // call on the next line empties it.
      assertTrue((Directory.createTemp(clear = false) + "old.txt").exists())
      assertFalse((Directory.createTemp() + "old.txt").exists())
    } finally d.delete()
  }

  @Test def temporaryDeletesAfterwardsUnlessAsked(): Unit = {
    var seen: Directory = null
    // The relative Directory is resolved under TmpDir. It exists while the block runs and is
    // deleted afterwards.
    Directory.temporary(Directory("os-io-test", "t")) { d => seen = d; assertTrue(d.exists()) }
    assertEquals(Directory.TmpDir / "os-io-test/t", seen)
    assertFalse(seen.exists())
    Directory.temporary(Directory("os-io-test", "t"), delete = false) { d => seen = d }
    assertTrue(seen.exists())
    // Cleans up the os-io-test parent, which temporary leaves in place.
    seen.parent.delete()
  }
}
