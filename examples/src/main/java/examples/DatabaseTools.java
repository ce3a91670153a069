/*
 * Command-line driver for the database configuration library, with the first argument choosing one
 * of three modes. validate turns "--name value" pairs into a DatabaseParameters proxy and converts
 * it. For the embedded type it then opens a direct connection; for other types it runs
 * ValidationTool and prints the result code. script prints each statement that SqlScriptUtil
 * produces from a script file. actions builds one closure per code name and prints what
 * ActionUtil.tryInOrder returns.
 */
package examples;

import com.vmware.sso.cfg.commands.api.ReturnCode;
import com.vmware.sso.cfg.commands.impl.ActionUtil;
import com.vmware.sso.cfg.commands.impl.DatabaseParameters;
import com.vmware.sso.cfg.commands.impl.DatabaseParametersConverter;
import com.vmware.sso.cfg.commands.impl.UserDatabaseType;
import com.vmware.sso.cfg.commands.params.Parameter;
import com.vmware.sso.cfg.db.DatabaseConnectorImpl;
import com.vmware.sso.cfg.db.DatabaseLocation;
import com.vmware.sso.cfg.db.DatabaseTestResult;
import com.vmware.sso.cfg.db.DatabaseTestReturnCode;
import com.vmware.sso.cfg.db.DatabaseType;
import com.vmware.sso.cfg.db.SqlScriptUtil;
import com.vmware.sso.cfg.db.ValidationTool;

import groovy.lang.Closure;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the caller of the 003_cfg library:
 * <pre>
 * DatabaseTools validate --db-type mssql|oracle|embedded [--db-host H] [--db-port N] [--db-name N]
 *               [--db-user U] [--db-password P] [--dba-user U] [--dba-password P]
 * DatabaseTools script mssql|oracle|postgres DB_USER DBA_USER FILE
 * DatabaseTools actions CODE...     (DatabaseTestReturnCode names, e.g. Success Success BadTablespace)
 * </pre>
 */
public final class DatabaseTools {

   public static void main(String[] args) throws Exception {
      switch (args[0]) {
      case "validate":
         validate(parameters(args));
         break;
      case "script":
         // Arguments 1 to 4 are the database type name, the database user, the DBA user and the
         // script file. Each returned statement is printed on its own line.
         for (String statement : SqlScriptUtil.processScript(DatabaseType.valueOf(args[1]), args[2], args[3], new File(args[4]))) {
            System.out.println(statement);
         }
         break;
      case "actions":
         List<Closure<ReturnCode>> actions = new ArrayList<>();
         for (int i = 1; i < args.length; i++) {
            // The loop index is copied into finals because the anonymous class can only capture
            // effectively final locals. With "actions Success BadTablespace", the closures print
            // "action 1: Success" and "action 2: BadTablespace" when run.
            final String code = args[i];
            final int n = i;
            actions.add(new Closure<ReturnCode>(null) {
               // Groovy dispatches a call of the closure to this no-argument doCall.
               public ReturnCode doCall() {
                  System.out.println("action " + n + ": " + code);
                  return DatabaseTestReturnCode.valueOf(code);
               }
            });
         }
         // Only the closures that tryInOrder actually runs print their line, so the output shows
         // which codes were tried before the combined code's symbolic name.
         System.out.println("tryInOrder: " + ActionUtil.tryInOrder(actions).getSymbolic());
         break;
      default:
         System.out.println("validate | script | actions");
      }
   }

   private static void validate(DatabaseParameters params) throws Exception {
      DatabaseParametersConverter converter;
      // The converter rejects unusable parameter sets with IllegalArgumentException; its message
      // is printed and nothing is validated.
      try {
         converter = new DatabaseParametersConverter(params);
      } catch (IllegalArgumentException e) {
         System.out.println(e.getMessage());
         return;
      }
      // Embedded databases bypass ValidationTool. A connection is opened with the given user and
      // password, the URL and product name and version are printed, and try-with-resources closes
      // the connection.
      if (params.getDatabaseType() == UserDatabaseType.embedded) {
         DatabaseLocation location = converter.toDatabaseLocation();
         DatabaseConnectorImpl connector = new DatabaseConnectorImpl(location);
         try (Connection conn = connector.createConnection(params.getDbUser(), params.getDbPassword())) {
            System.out.println("Connected to " + connector.getConnectionUrl() + ": "
                  + conn.getMetaData().getDatabaseProductName() + " " + conn.getMetaData().getDatabaseProductVersion());
         }
         return;
      }
      // Every other type is checked by ValidationTool against the configuration built from the
      // same parameters, then printed as "CODE (STATUS): description".
      DatabaseTestResult result = new ValidationTool().validate(converter.toDatabaseConfiguration());
      System.out.println(result.getCode() + " (" + result.getCode().getStatus() + "): " + result.getFailureDescription());
   }

   /** The database parameters the library's caller hands in: here, from --long-name options. */
   private static DatabaseParameters parameters(String[] args) {
      final Map<String, String> values = new HashMap<>();
      // Arguments after the mode are read in pairs, with a leading "--" stripped: "--db-type
      // oracle --db-host h" gives {db-type=oracle, db-host=h}. A final option with no value is
      // dropped because i + 1 must be in range, and a repeated option keeps its last value.
      for (int i = 1; i + 1 < args.length; i += 2) {
         values.put(args[i].replaceFirst("^--", ""), args[i + 1]);
      }
      return (DatabaseParameters) Proxy.newProxyInstance(DatabaseParameters.class.getClassLoader(),
            new Class<?>[] { DatabaseParameters.class }, (proxy, method, margs) -> {
               // Every method called on the proxy, Object methods included, is looked up by its
               // @Parameter longName. A method without that annotation gets null from
               // getAnnotation and the call fails.
               String value = values.get(method.getAnnotation(Parameter.class).longName());
               // An option that was not given yields null, whatever the getter's return type.
               if (value == null) {
                  return null;
               }
               // The database type must match a UserDatabaseType constant name exactly, for
               // example "embedded".
               if (method.getReturnType() == UserDatabaseType.class) {
                  return UserDatabaseType.valueOf(value);
               }
               // Getters returning Integer get the parsed number, so "1433" gives 1433 and a
               // non-number throws NumberFormatException; every other getter gets the raw string.
               return method.getReturnType() == Integer.class ? Integer.valueOf(value) : value;
            });
   }
}
