/*
 * JUnit tests for File, each working inside a fresh TemporaryFolder root. They cover writing (from
 * strings, bytes, writers and streams), reading, strict charset handling, copy, move, symbolic
 * links and timestamps. Several tests also use a bare name with no directory part, which lands in
 * the working directory, so those tests delete that file in a finally block.
 */
package os.io

import java.io.{BufferedWriter, ByteArrayOutputStream}
import java.nio.charset.CharacterCodingException
import java.nio.charset.StandardCharsets.{US_ASCII, UTF_8}
import java.nio.file.{FileAlreadyExistsException, Files, NoSuchFileException}
import java.nio.file.attribute.FileTime

import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import org.junit.{Rule, Test}

import scala.annotation.meta.getter

class FileTest {

  @(Rule @getter) val tmp = new TemporaryFolder
  def dir: Directory = tmp.getRoot

  // Job 2: write a file

  @Test def writeMakesParentsAndTruncatesUnlessAppending(): Unit = {
    val file = dir + "a/b/t.txt"
    file.write("a longer first text")
    // The shorter second write must truncate the file, not overwrite the first bytes in place.
    file.write("short")
    assertEquals("short", file.readAllChars())
    file.write("+more", append = true)
    assertEquals("short+more", file.readAllChars())
    val bare = File("os-io-bare.txt")
    // A name with no parent must still work, which checks that creating parents copes with an
    // empty parent.
    try { bare.write("bare"); assertEquals("bare", bare.readAllChars()) } finally bare.delete()
  }

  @Test def writeBytesAndWriter(): Unit = {
    val file = dir + "w.txt"
    file.write("bytes".getBytes(UTF_8))
    assertEquals("bytes", file.readAllChars())
    // The ascription picks the overload that hands the callback a BufferedWriter.
    file.write((writer: BufferedWriter) => writer.write("writer"))
    assertEquals("writer", file.readAllChars())
  }

  @Test(expected = classOf[NoSuchFileException])
  def writeWithoutCreateOnMissingFileThrows(): Unit = (dir + "missing.txt").write("x", create = false)

  @Test(expected = classOf[CharacterCodingException])
  def unmappableCharacterThrows(): Unit = (dir + "a.txt").write("\u00e9", US_ASCII)

  // Job 3: read a file

  @Test def readFile(): Unit = {
    val file = dir + "r.txt"
    // é takes two bytes in UTF-8, so bytes has 6 elements for the 5 characters.
    val bytes = "h\u00e9llo".getBytes(UTF_8)
    file.write(bytes)
    assertArrayEquals(bytes, file.readAllBytes())
    assertEquals("h\u00e9llo", file.readAllChars(UTF_8))
    val in = file.inputStream()
    try assertEquals('h'.toInt, in.read()) finally in.close()
    val out = new ByteArrayOutputStream
    // This overload copies the file's contents into the given stream.
    file.write(out)
    assertArrayEquals(bytes, out.toByteArray)
  }

  @Test(expected = classOf[CharacterCodingException])
  def malformedInputThrows(): Unit = {
    val file = dir + "bad.txt"
    // The bytes 0xFF and 0xFE are never valid in UTF-8, so decoding must throw.
    file.write(Array[Byte](-1, -2))
    file.readAllChars(UTF_8)
  }

  // Job 5: file operations

  @Test def fileOperations(): Unit = {
    val a = dir + "x/a.txt"
    a.create()
    assertTrue(a.exists())
    assertEquals(dir / "x", a.directory)
    assertEquals(a.directory, a.parent)
    a.write("A")
    val time = FileTime.fromMillis(1000000000000L)
    // The File is passed straight to Files, through the implicit conversion to java.nio.file.Path.
    Files.setLastModifiedTime(a, time)
    assertEquals(time, a.getLastModifiedTime())

    val b = dir + "y/b.txt"
    a.copyTo(b)
    assertEquals("A", b.readAllChars())
    val bare = File("os-io-bare.txt")
    try { a.copyTo(bare); assertEquals("A", bare.readAllChars()) } finally bare.delete()
    val c = dir + "c.txt"
    b.moveTo(c)
    assertFalse(b.exists())
    assertEquals("A", c.readAllChars())

    val link = dir + "l.txt"
    // Creates l.txt as a symbolic link to c. The toString prefix "l" and the dangling link checked
    // below confirm this.
    link.link(c)
    assertEquals("A", link.readAllChars())
    assertEquals("l " + link.path, link.toString)
    assertEquals("- " + c.path, c.toString)
    c.delete()
    // Once the target is gone, exists follows the link and reports false. The followLinks = false
    // check sees the link itself.
    assertFalse(link.exists())
    assertTrue(link.exists(followLinks = false))
    c.delete()
  }

  @Test(expected = classOf[FileAlreadyExistsException])
  def createExistingFileThrows(): Unit = {
    val file = dir + "e.txt"
    file.create()
    file.create()
  }

  @Test def moveOverExistingFile(): Unit = {
    val (a, b) = (dir + "a.txt", dir + "b.txt")
    a.write("A")
    b.write("B")
    // Without replaceExisting, moving onto an existing file must throw FileAlreadyExistsException.
    try { a.moveTo(b, atomicMove = false); fail() }
    catch { case _: FileAlreadyExistsException => }
    a.moveTo(b, replaceExisting = true, atomicMove = false)
    assertEquals("A", b.readAllChars())
  }
}
