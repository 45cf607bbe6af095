/*
 * Builds one shared database manager for myapp.db on first use. The config sets version 1 and
 * allows transactions. Table-creation and upgrade events are only logged, and write-ahead logging
 * is switched on each time the database opens.
 */
package com.welvator.db;

import com.bratetix.u.Logg;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.db.table.TableEntity;
import org.xutils.x;

public class MyDB {

    public static DbManager db;

    /**
     * Builds the manager only while db is null; later calls return that same instance, and a
     * DbException raised while building reaches the caller.
     */
    public static DbManager getDB() throws DbException {
        if (db == null) {
            db = x.getDb(new DbManager.DaoConfig().setDbName("myapp.db").setTableCreateListener(new DbManager.TableCreateListener() {
                @Override
                public void onTableCreated(DbManager db, TableEntity<?> table) {
                    Logg.e("MyDB", "onTableCreated：" + table.getName());
                }
            })
                    // 设置是否允许事务
                    .setAllowTransaction(true).setDbVersion(1).setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                        @Override
                        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                            Logg.e("MyDB", "onDbUpgrade");
                        }
                    }).setDbOpenListener(new DbManager.DbOpenListener() {
                        @Override
                        public void onDbOpened(DbManager db) {
                            db.getDatabase().enableWriteAheadLogging();// 开启WAL
                        }
                    }));
        }
        return db;
    }
}
