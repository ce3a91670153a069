/*
 * Checks SqlScriptUtil.processScript, which reads a script file and returns its statements for a
 * given database type, with RSA_USER and RSA_DBA replaced by the given user names.
 */
package com.vmware.sso.cfg.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlScriptUtilTest {
    @TempDir
    Path dir;

    private File script(String text) throws Exception {
        return Files.writeString(dir.resolve("s.sql"), text).toFile();
    }

    @Test
    void splitsAtTheSeparatorsOfTheTypeAndSubstitutesUsers() throws Exception {
        // The script mixes GO, go, / and ; as terminators and adds a comment line, so one input
        // shows which of them each type treats as a separator.
        File f = script("-- comment\nUSE RSA\nGO\nCREATE TABLE RSA_USER.T (\n  ID INT\n)\ngo\n"
                + "GRANT ALL ON RSA_USER.T TO RSA_DBA\n/\nSELECT RSA_USERS FROM X\n;\n");
        // For mssql, GO in either case and the final ; split the script, while / stays as text.
        // Lines of one statement are joined with spaces. RSA_USER and RSA_DBA become u and d, but
        // RSA_USERS is left whole.
        assertEquals(Arrays.asList("CREATE TABLE u.T ( ID INT ) ", "GRANT ALL ON u.T TO d / SELECT RSA_USERS FROM X "),
                SqlScriptUtil.processScript(DatabaseType.mssql, "u", "d", f));
        // For oracle, / and ; split the script, so GO and go remain as text.
        assertEquals(Arrays.asList(" GO CREATE TABLE u.T ( ID INT ) go GRANT ALL ON u.T TO d ", "SELECT RSA_USERS FROM X "),
                SqlScriptUtil.processScript(DatabaseType.oracle, "u", "d", f));
        // For postgres, only ; splits, giving a single statement. In all three results the comment
        // line and the USE RSA line are gone.
        assertEquals(Arrays.asList(" GO CREATE TABLE u.T ( ID INT ) go GRANT ALL ON u.T TO d / SELECT RSA_USERS FROM X "),
                SqlScriptUtil.processScript(DatabaseType.postgres, "u", "d", f));
        // user names are taken as they are, '$' and '\' included
        assertEquals(Arrays.asList("CREATE USER sso$user GRANT ALL TO dom\\dba "), SqlScriptUtil.processScript(
                DatabaseType.mssql, "sso$user", "dom\\dba", script("CREATE USER RSA_USER\nGRANT ALL TO RSA_DBA\nGO\n")));
        // A script file that does not exist raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> SqlScriptUtil.processScript(DatabaseType.mssql, "u", "d", dir.resolve("none.sql").toFile()));
    }
}
