/*
 * Checks a database configuration by building a connector for it, then running the validator that
 * matches its database type, and logs the outcome. A missing driver, an unsupported type and a
 * runtime error inside the validator each become a DatabaseTestResult with its own return code.
 */
package com.vmware.sso.cfg.db;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationTool {
   private final Logger _log = LoggerFactory.getLogger(getClass());
   
   /**
    * Validates the supplied DB parameters.
    *
    * @param params
    * @return the outcome of the validation, with a failure code and description if the parameters cannot be used.
    */
   public DatabaseTestResult validate(DatabaseConfiguration params) {
      final DatabaseConnector connector;
      
      try {
         // The connector is built before the type check, so a missing driver class is reported as
         // InternalDatabaseError even for a type that would then be rejected.
         connector = new DatabaseConnectorImpl(params);
      } catch (ClassNotFoundException e) {
         _log.warn("Driver was not found for database type `{}'. This database type will not be supported.", params.getDatabaseType().toString());
         _log.debug("", e);
         return new DatabaseTestResult(DatabaseTestReturnCode.InternalDatabaseError, e);
      }

      final AbstractValidator handler;
      switch(params.getDatabaseType()) {
      case mssql:
         handler = new MssqlValidator(params, connector);
         break;
      case oracle:
         handler = new OracleValidator(params, connector);
         break;
      // Any type other than mssql or oracle stops here, before any validator runs.
      default:
         return new DatabaseTestResult(DatabaseTestReturnCode.IllegalDatabaseType, "Database type is not supported for this deployment: " + params.getDatabaseType());
      }
      
      DatabaseTestResult result;
      try {
         result = handler.validate();
      } catch (RuntimeException e) {
         result = new DatabaseTestResult(DatabaseTestReturnCode.MisbehavingDatabase, "Unexpected error while validating the database configuration.", e);
      }
      
      if (result.isPassed())
         _log.info("Database validation passed.");
      else
         _log.info(String.format("Database validation failed : %s - %s", result.getCode(), result.getFailureDescription()), result.getFailureDetail());
      
      return result;
   }
}
