/*
 * Supplies the shared xUtils database "xsd.db" at version 1; every getDb call is built from the
 * same static config.
 */
package cn.telvotro.android.loan.db;

import org.xutils.DbManager;
import org.xutils.x;

public class DbProvider {
  static DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
          .setDbName("xsd.db")
          .setDbVersion(1)
          .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
            }
          });

  public static DbManager getDb() {
    return x.getDb(daoConfig);
  }

}
