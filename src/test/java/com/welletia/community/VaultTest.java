/*
 * Checks that a value written by one Vault is read back by a fresh Vault on the same folder, that
 * it lies in a single file without its plaintext, and that writing null deletes that file.
 */
package com.welletia.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the Vault keeps the page's data sealed in the no-backup folder. */
public class VaultTest extends Harness {
  @Test public void valueOutlivesItsVaultSealedInsideTheFolder() throws Exception {
    File folder = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "offline");
    new Vault(folder).write("../drafts/show 1", "secret description");
    Vault again = new Vault(folder);
    assertEquals("secret description", again.read("../drafts/show 1"));
    assertNull(again.read("never written"));
    File[] files = folder.listFiles();
    // One file inside the folder shows that the key's "../" did not lead the entry out of it.
    assertEquals(1, files.length);
    // ISO_8859_1 maps each byte to one char, so the raw file can be searched for the plaintext
    // without decoding errors.
    assertFalse(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1).contains("secret"));
    again.write("../drafts/show 1", null);
    assertNull(new Vault(folder).read("../drafts/show 1"));
    assertEquals(0, folder.listFiles().length);
  }
}
