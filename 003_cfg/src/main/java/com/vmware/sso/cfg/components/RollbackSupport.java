package com.vmware.sso.cfg.components;

import java.io.File;

/**
 * Keeps what a configuration change replaces - files and preserved state -
 * in a backup inside the installation, so that the change can be undone,
 * right away after a failure or by a later run with the rollback option.
 */
public interface RollbackSupport {

    enum RollbackDirection {
        /** A change is about to be made: start a new backup. */
        Backup,
        /** The last change is to be undone: use its backup. */
        Restore
    }

    /**
     * Opens the backup of the installation in {@code homeDir}.
     */
    void prepareRollback(File homeDir, RollbackDirection direction);

    /**
     * Moves {@code file} into the backup; a file that does not exist is
     * recorded as absent, so that a restore removes it.
     */
    void moveToBackup(File file);

    /**
     * Copies {@code file} into the backup; a file that does not exist is
     * recorded as absent, so that a restore removes it.
     */
    void copyToBackup(File file);

    /**
     * Puts back {@code file} from the backup and discards that backup of it;
     * nothing happens when the backup holds no such file.
     *
     * @param generation which backup: 0 is the latest, the only one kept
     */
    void restoreFile(File file, int generation);

    /**
     * Keeps {@code state} (serializable) under {@code key}; null removes it.
     */
    void preserveState(String key, Object state);

    /**
     * @param generation which backup: 0 is the latest, the only one kept
     * @return the state kept under {@code key}, or null
     */
    <T> T restoreState(String key, Class<T> type, int generation);

    /**
     * Ends the operation: after a backup the backup is kept for a later
     * rollback; after a restore it is discarded.
     */
    void rollbackComplete();
}
