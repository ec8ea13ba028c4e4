/*
 * Opens buffered file streams, wraps streams in ZIP readers and supplies MD5 digests, all as
 * instance methods on an injectable singleton. createMonitoredFileInputStream builds on the sized
 * buffered input method and wraps the result in MonitoredInputStream, which passes every read
 * through to that stream while adding to a byte counter.
 */
package jp.co.sylalio.bepal.android.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StreamFactory {
	@Inject
	public StreamFactory() {
	}

	public InputStream createFileInputStream(File file) throws FileNotFoundException {
		// Buffered with the library's default buffer size; the overload below takes an explicit
		// one.
		return new BufferedInputStream(new FileInputStream(file));
	}

	public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file), bufferSize);
	}

	public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException {
		return new MonitoredInputStream(createFileInputStream(file, bufferSize));
	}

	public OutputStream createFileOutputStream(File file, boolean append) throws FileNotFoundException {
		// With append true, writes go after existing content; with false, the file is truncated
		// first.
		return new BufferedOutputStream(new FileOutputStream(file, append));
	}

	public OutputStream createFileOutputStream(File file, boolean append, int bufferSize) throws FileNotFoundException {
		return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
	}

	public ZipInputStream createZipInputStream(InputStream stream) {
		// Entries are read straight from the given stream; no buffering is added here.
		return new ZipInputStream(stream);
	}

	public MessageDigest getMD5Digest() throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5");
	}

	public static class MonitoredInputStream extends InputStream {
		/**
		 * The wrapped stream; every read and close goes to it.
		 */
		private final InputStream _fos;
		private int _bytesRead = 0;

		public MonitoredInputStream(InputStream inputStream) throws FileNotFoundException {
			_fos = inputStream;
		}

		@Override
		public int read() throws IOException {
			int data = _fos.read();
			// Only a real byte is counted; -1 marks end of stream.
			if (data != -1) _bytesRead++;
			return data;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int read = _fos.read(buffer);
			_bytesRead += read;
			return read;
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			int read = _fos.read(buffer, byteOffset, byteCount);
			_bytesRead += read;
			return read;
		}

		@Override
		public void close() throws IOException {
			_fos.close();
			// Closes the wrapped stream first; InputStream.close itself does nothing.
			super.close();
		}
	}
}
