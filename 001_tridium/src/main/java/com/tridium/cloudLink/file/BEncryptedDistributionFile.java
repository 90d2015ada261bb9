package com.tridium.cloudLink.file;

import com.tridium.nre.security.PBEDecryptingInputStream;
import com.tridium.nre.security.SecretChars;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.baja.agent.AgentList;
import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.FileExt;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.FileUtil;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>This class provides a wrapper for encrypted distribution (edist2) files.
 * Files of this type can be decrypted with a passphrase into a DIST file
 * stored next to them.</p>
 */
@NiagaraType(
  ext = @FileExt(name = "edist2")
)
public class BEncryptedDistributionFile extends BDataFile
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEncryptedDistributionFile.class);

//@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

/////////////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////////////

  /**
   * Construct an instance associated with the specified
   * file handle.
   *
   * @param file Underlying file handle, to which the created instance is bound.
   */
  public BEncryptedDistributionFile(BIFileStore file)
  {
    super(file);
  }

  /**
   * Helper constructor to allow this class to be instantiated
   * as a Niagara Type
   */
  public BEncryptedDistributionFile(){}

  /////////////////////////////////////////////////////////////////////////
  // BIFile
  /////////////////////////////////////////////////////////////////////////

  /**
   * Returns the MIME type associated with the downloadable file.
   */
  public String getMimeType()
  {
    return MIME_TYPE;
  }

  /**
   * File icon.
   */
  public BIcon getIcon()
  {
    return ICON;
  }

  /**
   * Move the file download view to the bottom of the agent list.
   */
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    list.toBottom("web:FileDownloadView");
    return list;
  }

  /**
   * Check whether the decrypted DIST file exists.
   *
   * @param cx the Context
   * @return indicates availability of the DIST file generated from decrypting this file.
   */
  @NiagaraRpc(
    permissions = "R",
    isSecure = true,
    transports = @Transport(type = TransportType.box)
  )
  public boolean isDistFileAvailable(Context cx)
  {
    // This only checks that a sibling .dist file exists. That file may come from an earlier
    // decryption.
    return getFileSpace().findFile(getDistFilePath()) != null;
  }

  /**
   * Construct and return the file path of the converted DIST file.
   * @return the DIST file path.
   */
  private FilePath getDistFilePath()
  {
    return getFilePath().getParent().merge(toDistFileName(getFilePath().getName()));
  }
  private FilePath getTmpFilePath()
  {
    return getFilePath().getParent().merge(toTmpFileName(getFilePath().getName()));
  }
  /**
   * Example: "backup.EDIST2 " becomes "backup.dist". The match ignores case and replaces only a
   * trailing .edist2 after trimming.
   */
  public static String toDistFileName(String eDistFileName)
  {
    return EDIST_PATTERN.matcher(eDistFileName.trim()).replaceFirst(".dist");
  }
  private static String toTmpFileName(String eDistFileName)
  {
    return EDIST_PATTERN.matcher(eDistFileName.trim()).replaceFirst(".tmp");
  }

  /**
   * RPC method to decrypt this file into a DIST file.
   * @param passphrase to decrypt the file.
   * @return the ord of the decrypted DIST file, or an empty string on failure.
   */
  @NiagaraRpc(
    permissions = "RW",
    isSecure = true,
    transports = @Transport(type = TransportType.box)
  )
  public String decryptToDist(String passphrase, Context cx)
  {
    // Declared outside the try so the catch can delete a partial temporary file.
    BIFile newFile = null;
    // Only IOException and SecurityException are caught. Runtime exceptions, including
    // NullPointerException from a null passphrase, propagate to the caller.
    try
    {
      log.fine("Attempting to decrypt a DIST file");
      FilePath distFilePath = getDistFilePath();
      FilePath tmpFilePath = getTmpFilePath();
      // Decrypt into a .tmp sibling first, so an existing .dist is replaced only after decryption
      // finished without error.
      newFile = getFileSpace().makeFile(tmpFilePath);

      // The resources close in reverse order: the output first, then the input, then the secret.
      try (SecretChars secret = new SecretChars(passphrase.toCharArray(), false))
      {
        try (InputStream in = new PBEDecryptingInputStream(getInputStream(), secret))
        {
          try (OutputStream out = new BufferedOutputStream(newFile.getOutputStream()))
          {
            FileUtil.pipe(in, out);
          }
        }
      }

      log.fine("Successfully decrypted to temporary DIST file: " + newFile.getNavOrd());

      // Remove the previous DIST so the temporary file can take its path.
      BIFile oldDistFile = getFileSpace().findFile(distFilePath);
      if (oldDistFile != null)
      {
        log.fine("Attempting to delete old DIST file");
        oldDistFile.delete();
      }

      getFileSpace().move(tmpFilePath, distFilePath);

      BIFile finishedFile = getFileSpace().findFile(distFilePath);
      if (finishedFile == null)
      {
          // An empty string tells the RPC caller the decryption failed. This also covers a moved
          // file that cannot be found or has no session ORD.
          return "";
      }

      BOrd ord = finishedFile.getOrdInSession();
      if (ord == null)
      {
          return "";
      }

      return ord.toString();
    }
    catch (IOException | SecurityException ex)
    {
      // The stack trace is attached only when FINE logging is enabled.
      log.log(Level.INFO, "Unable to decrypt backup",
        log.isLoggable(Level.FINE) ? ex : null);
      // Cleanup is best effort; a failed delete must not replace the empty-string result.
      try
      {
        if (newFile != null)
        {
          newFile.delete();
        }
      }
      catch (Exception ignored)
      {
      }
      return "";
    }
  }

/////////////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////////////

  private static final Pattern EDIST_PATTERN = Pattern.compile("\\.edist2$", Pattern.CASE_INSENSITIVE);
  private static final Logger log = Logger.getLogger("cloudLink.channel.backup");
  private static final BIcon ICON = BIcon.std("modules.png");
  private static final String MIME_TYPE = "application/vnd.tridium.baja.v0+edist2";
}
