package com.tridium.cloudLink.file;

import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.tridium.cloudLink.transport.IMessage;

/**
 * A file to upload to the cloud: its name (null when the upload API names it), the function that
 * writes the file's content to the upload stream, and the metadata sent with the file. Handlers
 * return it as their message; the channels hand it to a file uploader instead of a transport, so
 * its content is streamed and it holds no payload in memory.
 */
public class FileUploadRequest
  implements IMessage
{
  public FileUploadRequest(String fileName, Consumer<OutputStream> fileData, Map<String, ?> metadata)
  {
    this.fileName = fileName;
    this.fileData = fileData;
    this.metadata = metadata == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(metadata));
  }

  public String getFileName()
  {
    return fileName;
  }

  @Override
  public Map<String, Object> getMetadata()
  {
    return metadata;
  }

  @Override
  public int getLength()
  {
    return 0;
  }

  @Override
  public byte[] getPayload()
  {
    return new byte[0];
  }

  /**
   * Writes the file's content to the given stream; the caller closes the stream.
   */
  public void upload(OutputStream out)
  {
    fileData.accept(out);
  }

  private final String fileName;
  private final Consumer<OutputStream> fileData;
  private final Map<String, Object> metadata;
}
