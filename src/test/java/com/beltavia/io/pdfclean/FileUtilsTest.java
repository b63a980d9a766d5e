/*
 * Unit tests that pin down FileUtils behaviour: which stream a copy closes, how the copy buffer
 * size is bounded, and charset handling where null falls back to the platform default. They also
 * cover moves that replace the destination and create missing folders, the difference between the
 * three delete helpers, and quiet closers that swallow any failure. Two small stream subclasses
 * record read sizes and close calls, so the tests can see what FileUtils does to the streams it is
 * handed.
 */
package com.beltavia.io.pdfclean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Records what it is asked to read and whether it was closed.
	private static class TrackingInput extends ByteArrayInputStream {
		/**
		 * Holds the length of each bulk read request, in order; the first entry shows the buffer
		 * size copyBuffered chose.
		 */
		final List<Integer> requested = new ArrayList<Integer>();
		boolean closed;

		TrackingInput(byte[] bytes) {
			super(bytes);
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) {
			requested.add(len);
			return super.read(b, off, len);
		}

		/**
		 * Only records the call, so a test can tell whether FileUtils closed the stream.
		 */
		@Override
		public void close() {
			closed = true;
		}
	}

	/**
	 * Output twin of TrackingInput; its bytes stay readable after close because
	 * ByteArrayOutputStream keeps its buffer.
	 */
	private static class TrackingOutput extends ByteArrayOutputStream {
		boolean closed;

		@Override
		public void close() {
			closed = true;
		}
	}

	// --- copy

	@Test
	public void copyClosesDstAndLeavesSrcOpen() throws Exception {
		TrackingInput src = new TrackingInput("abc".getBytes(StandardCharsets.UTF_8));
		TrackingOutput dst = new TrackingOutput();
		FileUtils.copy(src, dst);
		assertEquals("abc", dst.toString("UTF-8"));
		// copy owns the destination and closes it, but leaves the source open for the caller to
		// close.
		assertTrue(dst.closed);
		assertFalse(src.closed);
	}

	@Test
	public void copyBufferedKeepsTheBufferWithinBounds() throws Exception {
		TrackingInput defaulted = new TrackingInput(new byte[10]);
		// A size of 0 falls back to the 64 KiB default, which shows up as 65536 in the first read
		// request.
		FileUtils.copyBuffered(defaulted, new TrackingOutput(), 0);
		assertEquals(Integer.valueOf(64 * 1024), defaulted.requested.get(0));

		TrackingInput capped = new TrackingInput(new byte[10]);
		// A request of 4 MiB (4194304 bytes) is capped to 1 MiB, so the first read asks for
		// 1048576.
		FileUtils.copyBuffered(capped, new TrackingOutput(), 4 * 1024 * 1024);
		assertEquals(Integer.valueOf(1024 * 1024), capped.requested.get(0));
	}

	// --- read

	@Test
	public void readsStreamsAndFilesWithAndWithoutCharset() throws Exception {
		byte[] utf8 = "Grüße".getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(utf8, FileUtils.readBytes(new ByteArrayInputStream(utf8)));
		assertEquals("Grüße", FileUtils.readString(new ByteArrayInputStream(utf8), "UTF-8"));
		// A null charset decodes with the platform default, the same as new String(bytes).
		assertEquals(new String(utf8), FileUtils.readString(new ByteArrayInputStream(utf8), null));

		File f = tmp.newFile();
		FileUtils.writeBytesToFile(utf8, f);
		assertArrayEquals(utf8, FileUtils.readFile(f));
		assertEquals("Grüße", FileUtils.readFileAsString(f, "UTF-8"));
		assertArrayEquals("Grüße".getBytes(), FileUtils.stringToBytes("Grüße", null));
	}

	// --- write

	@Test
	public void writersCloseWhatTheyWroteTo() throws Exception {
		TrackingOutput bytes = new TrackingOutput();
		FileUtils.writeBytes(new byte[] {1, 2}, bytes);
		assertArrayEquals(new byte[] {1, 2}, bytes.toByteArray());
		assertTrue(bytes.closed);

		TrackingOutput string = new TrackingOutput();
		FileUtils.writeString("Grüße", string, "UTF-8");
		assertEquals("Grüße", string.toString("UTF-8"));
		assertTrue(string.closed);

		File f = tmp.newFile();
		FileUtils.writeStringToFile("Grüße", f, "UTF-8");
		assertEquals("Grüße", FileUtils.readFileAsString(f, "UTF-8"));
		// f already holds the UTF-8 text; copyToFile must replace it, leaving only the single byte
		// 3.
		FileUtils.copyToFile(new ByteArrayInputStream(new byte[] {3}), f);
		assertArrayEquals(new byte[] {3}, FileUtils.readFile(f));
	}

	// --- copy and move files

	@Test
	public void moveFileReplacesDstAndCreatesItsFolders() throws Exception {
		File src = tmp.newFile("src.txt");
		FileUtils.writeStringToFile("abc", src, "UTF-8");
		File copy = new File(tmp.getRoot(), "copy.txt");
		FileUtils.copyFile(src, copy);
		assertEquals("abc", FileUtils.readFileAsString(copy, "UTF-8"));

		// Folders a and b do not exist yet, so moveFile must create them.
		File dst = new File(tmp.getRoot(), "a/b/dst.txt");
		FileUtils.moveFile(src, dst);
		assertFalse(src.exists());
		assertEquals("abc", FileUtils.readFileAsString(dst, "UTF-8"));

		// dst now exists, so this move must overwrite it rather than fail.
		FileUtils.moveFile(copy, dst);
		assertFalse(copy.exists());
		assertEquals("abc", FileUtils.readFileAsString(dst, "UTF-8"));
	}

	@Test
	public void moveFileAcceptsAPathWithoutParent() throws Exception {
		// Relative names without a folder resolve against the working directory.
		File src = new File("pdfclean-move-src.txt");
		File dst = new File("pdfclean-move-dst.txt");
		// These files sit in the working directory, outside the temporary folder, so the finally
		// block removes them whatever the asserts do.
		try {
			FileUtils.writeStringToFile("abc", src, "UTF-8");
			FileUtils.moveFile(src, dst);
			assertFalse(src.exists());
			assertEquals("abc", FileUtils.readFileAsString(dst, "UTF-8"));
		} finally {
			FileUtils.deleteQuietly(src);
			FileUtils.deleteQuietly(dst);
		}
	}

	@Test
	public void moveFileUnderAFileThrowsAndKeepsSrc() throws Exception {
		File src = tmp.newFile("src.txt");
		File notADir = tmp.newFile("plain");
		// The parent path is a regular file, so no folder can be made there; the move must throw
		// and src must survive.
		assertThrows(Exception.class, () -> FileUtils.moveFile(src, new File(notADir, "dst.txt")));
		assertTrue(src.exists());
	}

	// --- delete

	@Test
	public void deleteHelpers() throws Exception {
		File missing = new File(tmp.getRoot(), "missing");
		// Deleting a missing file is not an error for either helper.
		FileUtils.deleteQuietly(missing);
		FileUtils.deleteOrThrow(missing);

		File tree = tmp.newFolder("tree");
		new File(tree, "sub").mkdir();
		FileUtils.writeStringToFile("x", new File(tree, "sub/leaf.txt"), null);
		// deleteQuietly leaves a non-empty folder in place and deleteOrThrow throws on it; only
		// deleteRecursively removes the whole tree.
		FileUtils.deleteQuietly(tree);
		assertTrue(tree.exists());
		assertThrows(Exception.class, () -> FileUtils.deleteOrThrow(tree));

		FileUtils.deleteRecursively(tree);
		assertFalse(tree.exists());
	}

	// --- close quietly

	@Test
	public void closersSwallowFailures() throws Exception {
		// Each closable below fails when closed; the test passes only if every FileUtils closer
		// swallows the failure.
		InputStream in = new InputStream() {
			@Override
			public int read() {
				return -1;
			}

			@Override
			public void close() throws IOException {
				throw new IOException("in");
			}
		};
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void close() throws IOException {
				throw new IOException("out");
			}
		};
		// connect and usingProxy are abstract in HttpURLConnection and need bodies; only
		// disconnect throws, and connect does nothing.
		HttpURLConnection http = new HttpURLConnection(new URL("http://localhost/")) {
			@Override
			public void disconnect() {
				throw new IllegalStateException("disconnect");
			}

			@Override
			public boolean usingProxy() {
				return false;
			}

			@Override
			public void connect() {
			}
		};
		// Every method called on the proxies, close included, throws an SQLException named after
		// the method.
		InvocationHandler failing = (proxy, method, args) -> {
			throw new java.sql.SQLException(method.getName());
		};
		ClassLoader loader = getClass().getClassLoader();

		FileUtils.closeInput(in);
		FileUtils.closeOutput(out);
		FileUtils.disconnectQuietly(http);
		FileUtils.closeConnection((Connection) Proxy.newProxyInstance(loader, new Class<?>[] {Connection.class}, failing));
		FileUtils.closeStatement((Statement) Proxy.newProxyInstance(loader, new Class<?>[] {Statement.class}, failing));
		FileUtils.closeResultSet((ResultSet) Proxy.newProxyInstance(loader, new Class<?>[] {ResultSet.class}, failing));
	}
}
