package com.vmware.sso.cfg.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for preparing SQL files for reading.
 */
public final class SqlScriptUtil {

    private static final Logger log = LoggerFactory.getLogger(SqlScriptUtil.class);

    /**
     * Word boundaries keep longer names such as RSA_USER2 from matching; only the USE pattern
     * ignores case.
     */
    private static final Pattern REMOVE_USE_DB = Pattern.compile("\\bUSE RSA\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern REPLACE_DB_USER = Pattern.compile("\\bRSA_USER\\b");

    private static final Pattern REPLACE_DBA_USER = Pattern.compile("\\bRSA_DBA\\b");

    /**
     * Turns a DDL file template into a list of statements that can be turned into
     * individual queries.
     *
     * @param dbType type of a database from supported list
     * @param dbUser regular username
     * @param dbaUser dba username
     * @param scriptFile file to process
     * @return list of query strings, each with its trimmed lines joined by spaces
     */
    public static List<String> processScript(DatabaseType dbType, String dbUser, String dbaUser, File scriptFile) {

        // ";" ends a statement for every database type; mssql adds GO and oracle adds "/".
        Set<String> separators = new HashSet<String>();
        separators.add(";");
        switch (dbType) {
            case mssql:
                separators.add("GO");
                break;
            case oracle:
                separators.add("/");
                break;
            default:
                break;
        }

        List<String> statements = new ArrayList<String>();

        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(scriptFile));
        } catch (FileNotFoundException e) {
            // A missing file is reported as a bad argument.
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        try {
            StringBuilder statement = new StringBuilder();

            String line;
            while (null != (line = reader.readLine())) {
                // Trimming first lets indented comments and separators surrounded by whitespace be
                // recognised.
                line = line.trim();
                // Only whole-line comments are dropped; "--" after code stays in the statement.
                if (line.startsWith("--")) {
                    continue;
                }

                line = REMOVE_USE_DB.matcher(line).replaceAll("");
                // quoteReplacement keeps $ and \ in user names literal instead of treating them as
                // group references.
                line = REPLACE_DB_USER.matcher(line).replaceAll(Matcher.quoteReplacement(dbUser));
                line = REPLACE_DBA_USER.matcher(line).replaceAll(Matcher.quoteReplacement(dbaUser));

                // a separator must stand alone on its line
                if (separators.contains(line.toUpperCase())) {
                    endStatement(statements, statement);
                } else {
                    // Each line is followed by one space, so statements keep a trailing space.
                    statement.append(line).append(" ");
                }
            }
            // Flushes the last statement when the file does not end with a separator.
            endStatement(statements, statement);
        } catch (IOException e) {
            // On a read error the statements gathered so far are still returned.
            log.error("Unexpected error reading from script file " + scriptFile.getAbsolutePath(), e);
        } finally {
            IOUtils.closeQuietly(reader);
        }

        return statements;
    }

    /** Adds the statement read so far, unless it is blank, and starts the next one. */
    private static void endStatement(List<String> statements, StringBuilder statement) {
        // Blank statements, such as those between two consecutive separators, are dropped.
        if (!statement.toString().trim().isEmpty()) {
            statements.add(statement.toString());
        }
        statement.setLength(0);
    }

}
