/*
 * Wraps an HTTP entity so that the bytes written while sending it are reported to a listener.
 * Every content and metadata call goes straight to the wrapped entity. Only writeTo differs: it
 * hands the wrapped entity a CountOutputStream around the real output, which forwards each write
 * and then reports that write's byte count.
 */
package com.elnorel.android.util;

import ch.boye.httpclientandroidlib.Header;
import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Intercepts entity and count output
 */
public class MultipartWrappedEntity implements HttpEntity {

  /** Wrapped entity */
  public final HttpEntity wrappedEntity;

  /** Listener for progress */
  public final ProgressListener listener;

  public MultipartWrappedEntity(HttpEntity multipart, ProgressListener listener) {
    this.wrappedEntity = multipart;
    this.listener = listener;
  }

  @Override
  public InputStream getContent() throws IOException {
    return this.wrappedEntity.getContent();
  }

  @Override
  @Deprecated
  public void consumeContent() throws IOException {
    this.wrappedEntity.consumeContent();
  }

  @Override
  public Header getContentEncoding() {
    return this.wrappedEntity.getContentEncoding();
  }

  @Override
  public long getContentLength() {
    return this.wrappedEntity.getContentLength();
  }

  @Override
  public Header getContentType() {
    return this.wrappedEntity.getContentType();
  }

  @Override
  public boolean isChunked() {
    return wrappedEntity.isChunked();
  }

  @Override
  public boolean isRepeatable() {
    return wrappedEntity.isRepeatable();
  }

  @Override
  public boolean isStreaming() {
    return this.wrappedEntity.isStreaming();
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    // A new counting stream is made on each call, so an entity written twice reports its bytes
    // twice.
    wrappedEntity.writeTo(
        new CountOutputStream(out, this.listener));
  }

  /**
   * Intercepts output
   */
  public class CountOutputStream extends FilterOutputStream {

    /** Listener for progress changes*/
    public final ProgressListener listener;

    /**
     * Custom constructor
     *
     * @param out Output stream
     * @param listener Listener to notify about progress
     */
    public CountOutputStream(final OutputStream out,
                             final ProgressListener listener) {
      super(out);
      this.listener = listener;
    }

    @Override
    public void write(byte[] buffer, int offset, int length)
        throws IOException {
      // Progress is reported only after the write returns, so a write that throws reports nothing;
      // write(buf, 10, 512) reports 512.
      out.write(buffer, offset, length);
      listener.onProgress(length);
    }

    @Override
    public void write(int oneByte) throws IOException {
      // Overriding both write forms keeps array writes from going byte by byte through
      // FilterOutputStream's default loop.
      out.write(oneByte);
      listener.onProgress(1);
    }
  }

  /**
   * Use this for getting a changes from uploader
   */
  public interface ProgressListener {
    /**
     * diff is the size of one write, not a running total; writes of 4096 and 100 report 4096 then
     * 100, and the listener sums them.
     */
    void onProgress(long diff);
  }
}
