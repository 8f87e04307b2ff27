/*
 * Wraps an input stream and counts the bytes taken by reads and skips. On reset, the count rolls
 * back to its value at mark. An optional callback runs whenever a read reports end of stream.
 */
package com.fenbetia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Counts the number of bytes read in an InputStream.
 */
public class CountingInputStream extends FilterInputStream {
  private long bytesRead;
  /**
   * -1 means mark was never called; reset refuses that state.
   */
  private long markPosition = -1;
  private final @Nullable Runnable onEnd;

  public CountingInputStream(InputStream in) {
    this(in, null);
  }

  public CountingInputStream(InputStream in, @Nullable Runnable onEnd) {
    super(in);
    this.onEnd = onEnd;
  }

  private void notifyEnd() {
    if (onEnd != null) {
      onEnd.run();
    }
  }

  /**
   * Gets the number of bytes read in this stream.
   *
   * @return number of bytes read
   */
  public long getBytesRead() {
    return bytesRead;
  }


  @Override
  public synchronized void mark(int readLimit) {
    in.mark(readLimit);
    // The position is recorded even when the wrapped stream doesn't support marks; reset checks
    // that later.
    markPosition = bytesRead;
  }

  @Override
  public int read() throws IOException {
    int result = in.read();
    if (result != -1) {
      bytesRead++;
    } else {
      // Runs on every read that returns -1, so repeated reads at the end invoke the callback
      // again.
      notifyEnd();
    }
    return result;
  }

  @Override
  public int read(byte[] b) throws IOException {
    int result = in.read(b);
    if (result != -1) {
      bytesRead += result;
    } else {
      notifyEnd();
    }
    return result;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int result = in.read(b, off, len);
    if (result != -1) {
      bytesRead += result;
    } else {
      notifyEnd();
    }
    return result;
  }

  @Override
  public synchronized void reset() throws IOException {
    if (!in.markSupported()) {
      throw new IOException("Mark not supported");
    }
    if (markPosition == -1) {
      throw new IOException("Mark not set");
    }
    in.reset();
    // For example, after marking at 100 and reading 50 more bytes, reset sets the count back to
    // 100.
    bytesRead = markPosition;
  }

  @Override
  public long skip(long n) throws IOException {
    long result = in.skip(n);
    // Adds the number of bytes actually skipped, which can be fewer than n.
    bytesRead += result;
    return result;
  }
}
