/*
 * Exercises the FsApi helpers against LocalFsApi over a JUnit temporary directory, checking
 * results on disk with java.nio. Each test covers one family of helpers: create, write guarded by
 * a hash, chunked reads, symlink attributes, listings, and rename. The helpers that return results
 * give IOError failures. The Throwing and AndUnwrap forms, and rename, throw the matching java.nio
 * exception instead.
 */
package fleet.api

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import workspace.server.LocalFsApi

/** The file helpers, run against the stand-in file service over a temporary directory. */
class FsApiTest {
  @TempDir
  lateinit var root: Path
  /**
   * Lazy because JUnit sets root only after the instance is built, and reading it in an
   * initializer would fail.
   */
  private val fs by lazy { LocalFsApi(root) }

  /**
   * No components means the served root itself.
   */
  private fun path(vararg components: String) = ProtocolPath(components.toList())

  @Test
  fun `create makes a file, empty or with bytes, and not over an existing one`() = runBlocking<Unit> {
    // Creating with no content gives an empty file and Unit on success.
    assertEquals(RpcResult.success(Unit), fs.createFile(path("empty")))
    fs.createFile(path("a"), "abc".toByteArray())
    assertEquals("", root.resolve("empty").readText())
    assertEquals("abc", root.resolve("a").readText())
    // A second create over "a" fails as data, while the throwing form raises
    // FileAlreadyExistsException.
    assertIs<IOError.FileAlreadyExists>(fs.createFile(path("a")).errorOrNull())
    assertFailsWith<FileAlreadyExistsException> { fs.createFileThrowing(path("a"), byteArrayOf(1)) }
  }

  @Test
  fun `write replaces the content while the expected hash still holds`() = runBlocking<Unit> {
    root.resolve("f").writeText("old")
    // writeFile's success value is the hash of what was written, and it is passed to the next
    // write as expectedHash.
    val hash = fs.writeFile(path("f"), "one".toByteArray()).unwrap()
    val next = fs.writeFileAndUnwrap(path("f"), "two".toByteArray(), expectedHash = hash)
    // A stream write with no expectedHash changes the content, so next no longer matches the file.
    fs.writeFile(path("f"), "streamed".byteInputStream())
    assertEquals("streamed", root.resolve("f").readText())
    // The stale hash gives FileHashMismatch, and the file keeps "streamed", so a write that fails
    // the check changes nothing.
    assertIs<IOError.FileHashMismatch>(fs.writeFile(path("f"), "lost".toByteArray(), expectedHash = next).errorOrNull())
    assertEquals("streamed", root.resolve("f").readText())
    // Writing needs the file to exist, so both the byte form and the stream form fail on a missing
    // file.
    assertFailsWith<NoSuchFileException> { fs.writeFileAndUnwrap(path("missing"), byteArrayOf(1)) }
    assertIs<IOError.FileNotFound>(fs.writeFile(path("missing"), "x".byteInputStream()).errorOrNull())
  }

  @Test
  fun `read gives content larger than a chunk, and a missing file is not found`() = runBlocking<Unit> {
    // A fixed seed gives the same 200,000 bytes each run. That is three full 65,536-byte chunks
    // plus one of 3,392, so reassembly is exercised.
    val content = Random(1).nextBytes(200_000)
    Files.write(root.resolve("big"), content)
    assertContentEquals(content, fs.readFileAndUnwrap(path("big")))
    val (bytes, attributes) = fs.readFileWithAttributes(path("big")).unwrap()
    assertContentEquals(content, bytes)
    assertEquals(FileAttributes(FileType.Regular, 200_000), attributes)
    assertIs<IOError.FileNotFound>(fs.readFile(path("missing")).errorOrNull())
    assertFailsWith<NoSuchFileException> { fs.readFileAndUnwrap(path("missing")) }
  }

  @Test
  fun `a symlink whose target is gone exists only when not followed`() = runBlocking<Unit> {
    Files.createSymbolicLink(root.resolve("link"), root.resolve("gone"))
    // Without following the link, fileAttributes reports the link itself. Following it finds no
    // target and gives null.
    assertEquals(FileType.Symlink, fs.fileAttributes(path("link")).unwrap().fileType)
    assertNull(fs.fileAttributesOrNull(path("link"), followSymlinks = true))
    assertTrue(fs.exists(path("link"), followSymlinks = false))
    // exists follows links unless told not to, so the dangling link counts as missing.
    assertFalse(fs.exists(path("link")))
  }

  @Test
  fun `a listing tells the kinds of entries, a symlink to a directory among them`() = runBlocking<Unit> {
    Files.createDirectory(root.resolve("dir"))
    root.resolve("file").writeText("x")
    Files.createSymbolicLink(root.resolve("to-dir"), root.resolve("dir"))
    Files.createSymbolicLink(root.resolve("broken"), root.resolve("gone"))
    val entries = fs.listDirectoryOrNull(path(), withAttrs = true)!!.associateBy { it.name }
    assertEquals(listOf("dir"), entries.values.filter { it.isDirectory }.map { it.name })
    assertEquals(listOf("file"), entries.values.filter { it.isRegular }.map { it.name })
    assertEquals(listOf("broken", "to-dir"), entries.values.filter { it.isSymlink }.map { it.name })
    // A link whose target is gone reports Unresolved, not a null target.
    assertEquals(SymlinkTarget.Unresolved, entries.getValue("broken").symlinkTarget)
    // to-dir counts as a directory through its resolved target, and the broken link does not.
    assertEquals(mapOf("broken" to false, "dir" to true, "file" to false, "to-dir" to true), entries.mapValues { it.value.isDirectoryOrDirectorySymlink })
    val unread = fs.listDirectoryOrNull(path(), withAttrs = false, readSymlinks = false)!!.single { it.name == "to-dir" }
    // With readSymlinks = false the target is not read, so whether to-dir leads to a directory is
    // unknown: null.
    assertNull(unread.isDirectoryOrDirectorySymlinkOrNull)
    // A missing directory gives null, not an error.
    assertNull(fs.listDirectoryOrNull(path("missing"), withAttrs = false))
    // firstChildOrNull returns the address of the first child that matches, or null when none
    // does; only "file" is regular here.
    assertEquals(FileAddress(path("file")), FileAddress(path()).firstChildOrNull(fs) { it.isRegular })
    assertNull(FileAddress(path()).firstChildOrNull(fs) { false })
  }

  @Test
  fun `rename stays in the directory and a taken name is replaced only when asked`() = runBlocking<Unit> {
    Files.createDirectory(root.resolve("d"))
    root.resolve("d/a").writeText("a")
    root.resolve("d/b").writeText("b")
    // rename takes a new name, not a path, so the file stays in d.
    fs.rename(path("d", "a"), "c", OpenMode.New)
    assertEquals("a", root.resolve("d/c").readText())
    // New refuses a taken name, while Existing replaces b and leaves no c behind.
    assertFailsWith<FileAlreadyExistsException> { fs.rename(path("d", "c"), "b", OpenMode.New) }
    fs.rename(path("d", "c"), "b", OpenMode.Existing)
    assertEquals("a", root.resolve("d/b").readText())
    assertFalse(root.resolve("d/c").exists())
  }
}
