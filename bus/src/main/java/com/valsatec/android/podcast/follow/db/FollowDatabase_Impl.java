/*
 * Implements the Room database for followed items, with a single table "FollowDbItem" at schema
 * version 1. createOpenHelper builds an open helper whose delegate creates the table, drops it,
 * and checks that the table on disk matches the expected columns. On open, the delegate stores the
 * database and starts the invalidation tracker, which watches "FollowDbItem". clearAllTables
 * empties the table off the main thread. getFollowDao creates the single FollowDao_Impl for this
 * database on first use.
 */
package com.valsatec.android.podcast.follow.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.FollowDao;
import dao.FollowDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FollowDatabase_Impl extends FollowDatabase {
  // Volatile so that the unlocked read in getFollowDao sees a DAO that another thread has fully
  // constructed.
  private volatile FollowDao _followDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version is 1, and the two identity hashes passed after it are compared by
    // RoomOpenHelper with the hash stored in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key is made of both id and type, so the same id with two different types
        // gives two separate rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `FollowDbItem` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `displayName` TEXT, `alias` TEXT, `imageUrl` TEXT, `count` INTEGER NOT NULL, `isFollowed` TEXT NOT NULL, `notificationFrequency` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`id`, `type`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps room_master_table at one row, even if the table
        // is created again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2a4a4dfabb55f913a7480923fe994b65')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration. Dropping the table comes before notifying the callbacks,
        // so they see the database without it.
        _db.execSQL("DROP TABLE IF EXISTS `FollowDbItem`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker initialised before any callback runs, so
        // callbacks can query and observe it at once.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column gives its type, whether it is NOT NULL, and its position in the primary key.
        // Here id is 1 and type is 2, matching PRIMARY KEY(`id`, `type`), and 0 means the column
        // is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsFollowDbItem = new HashMap<String, TableInfo.Column>(9);
        _columnsFollowDbItem.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFollowDbItem.put("type", new TableInfo.Column("type", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFollowDbItem.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFollowDbItem.put("alias", new TableInfo.Column("alias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFollowDbItem.put("imageUrl", new TableInfo.Column("imageUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFollowDbItem.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFollowDbItem.put("isFollowed", new TableInfo.Column("isFollowed", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFollowDbItem.put("notificationFrequency", new TableInfo.Column("notificationFrequency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFollowDbItem.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFollowDbItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFollowDbItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFollowDbItem = new TableInfo("FollowDbItem", _columnsFollowDbItem, _foreignKeysFollowDbItem, _indicesFollowDbItem);
        final TableInfo _existingFollowDbItem = TableInfo.read(_db, "FollowDbItem");
        // Any difference, such as a missing column or a changed nullability, returns an invalid
        // result whose message prints both the expected table and the table found.
        if (! _infoFollowDbItem.equals(_existingFollowDbItem)) {
          return new RoomOpenHelper.ValidationResult(false, "FollowDbItem(com.valsatec.android.podcast.follow.db.FollowDbItem).\n"
                  + " Expected:\n" + _infoFollowDbItem + "\n"
                  + " Found:\n" + _existingFollowDbItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2a4a4dfabb55f913a7480923fe994b65", "a1e685fc95dae37218136f9b3d9dec66");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory in the configuration, under the configured database name,
    // with the callback above attached.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only "FollowDbItem" is tracked.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "FollowDbItem");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, because the delete and VACUUM below run synchronously.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The delete runs inside a transaction and is committed only if it does not throw.
      _db.execSQL("DELETE FROM `FollowDbItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after the transaction ends. VACUUM runs only when no transaction is
      // still open, because SQLite does not allow VACUUM inside a transaction, for example when
      // the caller holds an outer one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Only FollowDao's required converters are listed.
    _typeConvertersMap.put(FollowDao.class, FollowDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list, because no auto-migrations are declared.
    List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public FollowDao getFollowDao() {
    // The fast path reads without a lock. The second null check inside synchronized stops two
    // threads from each creating a DAO.
    if (_followDao != null) {
      return _followDao;
    } else {
      synchronized(this) {
        if(_followDao == null) {
          _followDao = new FollowDao_Impl(this);
        }
        return _followDao;
      }
    }
  }
}
