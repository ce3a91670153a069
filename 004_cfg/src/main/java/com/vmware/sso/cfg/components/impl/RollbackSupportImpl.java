/*
 * Implements the file and state backup with one folder per installation. prepareRollback must run
 * first, because it sets the folder and direction that every other method reads. A backup run
 * wipes and recreates the folder; each backed-up file is then moved or copied under a numeric name
 * and recorded in a properties index keyed by its absolute path. A restore looks up each path,
 * moves the file back or deletes it, and drops its entry. State objects are written with Java
 * serialization beside the index. Only generation 0 is accepted, because each backup run replaces
 * the previous one.
 */
package com.vmware.sso.cfg.components.impl;

import com.vmware.sso.cfg.components.RollbackSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Keeps the backup in <tt>backup/ssl-rollback</tt> of the SSO installation:
 * the files, numbered, with <tt>files.properties</tt> naming each original
 * (an empty name: the file did not exist), and each preserved state as its
 * Java serialization in <tt>state-&lt;key&gt;</tt>. Only the latest backup is
 * kept.</p>
 */
public final class RollbackSupportImpl implements RollbackSupport {
  private static final String INDEX = "files.properties";

  private final Logger log = LoggerFactory.getLogger(getClass());
  private File dir;
  /**
   * rollbackComplete reads this to decide whether the folder is kept (Backup) or deleted
   * (Restore).
   */
  private RollbackDirection direction;

  @Override
  public void prepareRollback(final File homeDir, final RollbackDirection direction) {
    this.dir = new File(homeDir, "backup/ssl-rollback");
    this.direction = direction;
    if (direction == RollbackDirection.Backup) {
      // Deleting first makes the new backup replace the previous one entirely; mkdirs then fails
      // only if the folder cannot be created.
      FileUtils.deleteQuietly(dir);
      if (!dir.mkdirs()) {
        throw new IllegalStateException("Cannot create the backup folder " + dir);
      }
    }
    else if (!dir.isDirectory()) {
      // A missing folder is not an error: loadIndex then finds no index and restoreState finds no
      // file, so the restores do nothing.
      log.info("No backup of a previous change found in {}.", dir);
    }
  }

  @Override
  public void moveToBackup(final File file) {
    backup(file, true);
  }

  @Override
  public void copyToBackup(final File file) {
    backup(file, false);
  }

  @Override
  public void restoreFile(final File file, final int generation) {
    checkGeneration(generation);
    final Properties index = loadIndex();
    final String key = file.getAbsolutePath();
    final String saved = index.getProperty(key);
    if (saved == null) {
      log.debug("No backup of {}.", file);
      return;
    }
    try {
      // An empty name marks a file that did not exist before the change, so restoring it means
      // removing it.
      if (saved.isEmpty()) {
        Files.deleteIfExists(file.toPath());
      }
      else {
        Files.move(new File(dir, saved).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (final IOException e) {
      throw new IllegalStateException("Cannot restore " + file + ": " + e.getMessage(), e);
    }
    // The entry is dropped only after the move or delete succeeded, so a failed restore leaves it
    // in the index for another attempt.
    index.remove(key);
    saveIndex(index);
    log.info("Restored {}.", file);
  }

  @Override
  public void preserveState(final String key, final Object state) {
    // The key becomes part of a file name, so it must be valid in one.
    final File f = new File(dir, "state-" + key);
    if (state == null) {
      FileUtils.deleteQuietly(f);
      return;
    }
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
      out.writeObject(state);
    }
    catch (final IOException e) {
      throw new IllegalStateException("Cannot preserve " + key + ": " + e.getMessage(), e);
    }
  }

  @Override
  public <T> T restoreState(final String key, final Class<T> type, final int generation) {
    checkGeneration(generation);
    final File f = new File(dir, "state-" + key);
    if (!f.isFile()) {
      return null;
    }
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
      // Throws ClassCastException if the stored object is not of the requested type.
      return type.cast(in.readObject());
    }
    catch (final IOException | ClassNotFoundException e) {
      throw new IllegalStateException("Cannot read the preserved " + key + ": " + e.getMessage(), e);
    }
  }

  @Override
  public void rollbackComplete() {
    if (direction == RollbackDirection.Restore) {
      // After a backup the folder stays for a later --rollback run; after a restore it is deleted.
      FileUtils.deleteQuietly(dir);
    }
  }

  /* ------------------------------------------------------------------------
   * Implementation
   */
  private void backup(final File file, final boolean move) {
    final Properties index = loadIndex();
    final String key = file.getAbsolutePath();
    // The first record of a path is kept, so a file that is changed twice in one run is restored
    // to its state before the first change.
    if (index.containsKey(key)) {
      return;  // the first backup holds the original
    }
    String saved = "";
    if (file.exists()) {
      // The name is the count of entries so far, absent files included. For example, an existing
      // a, an absent b and an existing c get 0, an empty name and 2. Within a backup run entries
      // are only added, so the names stay distinct.
      saved = Integer.toString(index.size());
      try {
        if (move) {
          Files.move(file.toPath(), new File(dir, saved).toPath());
        }
        else {
          // A copy leaves the file in place for the change to edit; a move frees its path.
          Files.copy(file.toPath(), new File(dir, saved).toPath());
        }
      }
      catch (final IOException e) {
        throw new IllegalStateException("Cannot back up " + file + ": " + e.getMessage(), e);
      }
    }
    index.setProperty(key, saved);
    // The index is rewritten after every file, so it matches the folder even if the run stops
    // partway.
    saveIndex(index);
  }

  private static void checkGeneration(final int generation) {
    if (generation != 0) {
      throw new IllegalArgumentException("Only the latest backup (generation 0) is kept, not " + generation);
    }
  }

  private Properties loadIndex() {
    final Properties index = new Properties();
    final File f = new File(dir, INDEX);
    if (f.isFile()) {
      try (InputStream in = new FileInputStream(f)) {
        index.load(in);
      }
      catch (final IOException e) {
        throw new IllegalStateException("Cannot read the backup index " + f + ": " + e.getMessage(), e);
      }
    }
    return index;
  }

  private void saveIndex(final Properties index) {
    try (OutputStream out = new FileOutputStream(new File(dir, INDEX))) {
      index.store(out, "backed-up files: original path = backup name (empty: did not exist)");
    }
    catch (final IOException e) {
      throw new IllegalStateException("Cannot write the backup index: " + e.getMessage(), e);
    }
  }
}
