/*
 * Writes a file encrypted under the passphrase "right" with PBEEncryptingOutputStream into the
 * station home, then resolves it through a file ord as a BEncryptedDistributionFile. The test
 * checks that the file's default agent is the encrypted distribution view and that decryptToDist
 * behaves as follows. A wrong passphrase returns an empty string, creates no .dist and leaves no
 * backup.tmp. The right passphrase returns the ord of backup.dist, succeeds a second time over the
 * existing .dist, and writes exactly the plaintext bytes.
 */
package com.tridium.cloudLink.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.cloudLink.ux.file.view.BEncryptedDistributionView;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.security.io.PBEEncryptingOutputStream;

import example.StationBuilder;

/** A .edist2 file in the station home, decrypted into the .dist beside it. */
class EncryptedDistributionFileTest
{
  @TempDir
  File home;

  @AfterEach
  void stop()
  {
    Sys.stopStation();
  }

  @Test
  void decryptWritesTheDistBesideItAndAWrongPassphraseFails() throws Exception
  {
    // The station must be running before the file ord is resolved, since the file is looked up
    // through it.
    Sys.startStation(StationBuilder.build(), home);
    byte[] dist = "the distribution".getBytes(StandardCharsets.UTF_8);
    // The try-with-resources closes the stream before the file is read, so all of the encrypted
    // output is on disk.
    try (OutputStream out = new PBEEncryptingOutputStream(new FileOutputStream(new File(home, "backup.edist2")),
      new SecretChars("right".toCharArray(), true)))
    {
      out.write(dist);
    }

    BEncryptedDistributionFile file = (BEncryptedDistributionFile)BOrd.make("file:^backup.edist2").get();
    assertEquals(BEncryptedDistributionView.TYPE, file.getAgents(null).getDefault().getAgentType().getType());
    assertFalse(file.isDistFileAvailable(null));

    assertEquals("", file.decryptToDist("wrong", null));
    // Checked again after the failed attempt, to show that a wrong passphrase left no .dist
    // behind.
    assertFalse(file.isDistFileAvailable(null));
    assertFalse(new File(home, "backup.tmp").exists(), "the partial file is removed");

    assertEquals("file:^backup.dist", file.decryptToDist("right", null));
    assertEquals("file:^backup.dist", file.decryptToDist("right", null), "an earlier .dist is replaced");
    assertTrue(file.isDistFileAvailable(null));
    assertArrayEquals(dist, Files.readAllBytes(new File(home, "backup.dist").toPath()));
  }
}
