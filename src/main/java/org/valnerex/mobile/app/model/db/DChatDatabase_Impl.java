/*
 * Defines the SQLite schema for five tables (messages, contact, topic, subscriber, blacklist) and
 * the Room open helper that creates, checks and opens it, along with DAO objects built lazily over
 * the same database. createOpenHelper() hands a RoomOpenHelper delegate to the configured SQLite
 * helper factory. That delegate creates the tables on a fresh file, drops them when a destructive
 * migration is chosen, and compares each table's columns and indices with the expected shape.
 * onOpen() stores the database and starts the invalidation tracker that
 * createInvalidationTracker() sets up for the same five tables. clearAllTables() empties every
 * table in one transaction and then compacts the file.
 */
package org.valnerex.mobile.app.model.db;

import android.content.Context;

import org.valnerex.mobile.app.model.db.dao.BlacklistDao;
import org.valnerex.mobile.app.model.db.dao.BlacklistDao_Impl;
import org.valnerex.mobile.app.model.db.dao.ContactDao;
import org.valnerex.mobile.app.model.db.dao.ContactDao_Impl;
import org.valnerex.mobile.app.model.db.dao.MessageDao;
import org.valnerex.mobile.app.model.db.dao.MessageDao2;
import org.valnerex.mobile.app.model.db.dao.MessageDao_Impl;
import org.valnerex.mobile.app.model.db.dao.SubscriberDao;
import org.valnerex.mobile.app.model.db.dao.SubscriberDao_Impl;
import org.valnerex.mobile.app.model.db.dao.TopicDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Passes this same instance to every DAO it builds, so all DAOs share one open helper and one
 * transaction state.
 */
public final class DChatDatabase_Impl extends DChatDatabase {
  /**
   * Each cached DAO field stays null until its getter first runs. volatile makes a value written
   * inside a getter's synchronized block visible to threads that read it through the unlocked
   * first check.
   */
  public volatile MessageDao messageDao;

  public volatile ContactDao contactDao;

  /**
   * Holds the object returned by topicDao(), typed as MessageDao2 and built from TopicDao_Impl.
   */
  public volatile MessageDao2 topicDao;

  public volatile SubscriberDao subscriberDao;

  /**
   * Set by permissionDao(); no getter named blacklistDao() fills it.
   */
  public volatile BlacklistDao blacklistDao;

  // Builds the SQLite open helper for schema version 25.
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The schema statements and the checks in onValidateSchema() must change together. A column or index edited
    // in one and not the other makes onValidateSchema() report a mismatch for every database created from the
    // statements.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(25) {
      // Creates all tables and indices.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // With AUTOINCREMENT, SQLite never reuses an id, even after rows are deleted. The DELETE
        // statements in clearAllTables() leave these counters in place, so ids keep rising after a clear.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pid` TEXT NOT NULL, `msg_id` TEXT NOT NULL, `chat_id_me` TEXT NOT NULL, `chat_id_other` TEXT NOT NULL, `topic` TEXT, `type` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `options` TEXT, `for_send` INTEGER NOT NULL, `send_state` INTEGER NOT NULL, `is_readed` INTEGER NOT NULL, `is_burned` INTEGER NOT NULL, `time_readed` INTEGER NOT NULL, `time_receipt` INTEGER NOT NULL)");
        // With these three unique indexes, SQLite rejects a row whose id, pid or msg_id already
        // exists unless the statement names another conflict action. The seven non-unique indexes
        // that follow allow duplicate values.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_id` ON `messages` (`id`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_pid` ON `messages` (`pid`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_msg_id` ON `messages` (`msg_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chat_id_me` ON `messages` (`chat_id_me`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chat_id_other` ON `messages` (`chat_id_other`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_topic` ON `messages` (`topic`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_timestamp` ON `messages` (`timestamp`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_for_send` ON `messages` (`for_send`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_send_state` ON `messages` (`send_state`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_time_receipt` ON `messages` (`time_receipt`)");
        // address, name_last, avatar, notes, options and original are the only nullable columns
        // here; every other column must be supplied on insert.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `address` TEXT, `chat_id` TEXT NOT NULL, `name_first` TEXT NOT NULL, `name_last` TEXT, `avatar` TEXT, `notes` TEXT, `options` TEXT, `original` TEXT, `version` TEXT NOT NULL, `time_create` INTEGER NOT NULL, `time_update` INTEGER NOT NULL, `time_expire` INTEGER NOT NULL)");
        // SQLite treats NULLs as distinct in unique indexes. Two contacts with name_first "Ann"
        // and name_last NULL can coexist, but two with "Ann" and "Lee" cannot. A NULL address in
        // the next index follows the same rule.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_name_first_name_last` ON `contact` (`name_first`, `name_last`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_address` ON `contact` (`address`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_chat_id` ON `contact` (`chat_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_id` ON `contact` (`id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_type` ON `contact` (`type`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_version` ON `contact` (`version`)");
        // Through index_topic_topic below, each topic string may appear in only one row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `topic` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topic` TEXT NOT NULL, `number` INTEGER NOT NULL, `avatar` TEXT, `theme_id` INTEGER NOT NULL, `time_update` INTEGER NOT NULL, `expire_at` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_topic_topic` ON `topic` (`topic`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_topic_id` ON `topic` (`id`)");
        // Both topic and chat_id are NOT NULL, so the unique index that follows admits exactly one
        // row per (topic, chat_id) pair. The blacklist table keeps the same rule with its own
        // index.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `subscriber` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topic` TEXT NOT NULL, `chat_id` TEXT NOT NULL, `prm_p_i` INTEGER NOT NULL, `time_create` INTEGER NOT NULL, `expire_at` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, `subscribed` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_subscriber_topic_chat_id` ON `subscriber` (`topic`, `chat_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_subscriber_time_create` ON `subscriber` (`time_create`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_subscriber_id` ON `subscriber` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `blacklist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topic` TEXT NOT NULL, `chat_id` TEXT NOT NULL, `prm_p_i` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_blacklist_topic_chat_id` ON `blacklist` (`topic`, `chat_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_blacklist_id` ON `blacklist` (`id`)");
        // room_master_table always holds one row with id 42. INSERT OR REPLACE overwrites that
        // row, so running this again leaves a single identity_hash value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This value must equal the first string passed to RoomOpenHelper after the delegate,
        // which RoomOpenHelper compares against the stored row when the database opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '44478bb15eaf786004c7b03996a2bed3')");
      }

      // Drops all tables and notifies the registered callbacks.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // No table declares a foreign key, as the empty foreign-key sets in onValidateSchema()
        // show, so the order of the drops does not matter. room_master_table is not dropped here.
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
        _db.execSQL("DROP TABLE IF EXISTS `contact`");
        _db.execSQL("DROP TABLE IF EXISTS `topic`");
        _db.execSQL("DROP TABLE IF EXISTS `subscriber`");
        _db.execSQL("DROP TABLE IF EXISTS `blacklist`");
        // mCallbacks may be null, in which case no callback runs. The size is read once before the loop,
        // and callbacks run in list order.
        if (DChatDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DChatDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            DChatDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs each registered callback's onCreate(_db) in list order. Nothing runs when mCallbacks is null.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (DChatDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DChatDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            DChatDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Keeps the opened database and starts change tracking before notifying the callbacks.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before internalInitInvalidationTracker(_db) and before any callback runs, so both already see the
        // opened database.
        DChatDatabase_Impl.this.mDatabase = _db;
        DChatDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (DChatDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = DChatDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            DChatDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Nothing runs after a migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS content-sync triggers before migrations run. None of the five tables
        // declared here is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks that every table on disk matches its expected columns and indices.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each TableInfo.Column takes the name, declared type, not-null flag, position in the
        // primary key (1 for id, 0 for the rest), a default value (none) and a last argument fixed
        // at 1. The not-null flag mirrors the CREATE statement: topic and options are false
        // because they lack NOT NULL there. The initial map capacity equals the column count.
        final HashMap<String, TableInfo.Column> _columnsMessages = new HashMap<String, TableInfo.Column>(16);
        _columnsMessages.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsMessages.put("pid", new TableInfo.Column("pid", "TEXT", true, 0, null, 1));
        _columnsMessages.put("msg_id", new TableInfo.Column("msg_id", "TEXT", true, 0, null, 1));
        _columnsMessages.put("chat_id_me", new TableInfo.Column("chat_id_me", "TEXT", true, 0, null, 1));
        _columnsMessages.put("chat_id_other", new TableInfo.Column("chat_id_other", "TEXT", true, 0, null, 1));
        _columnsMessages.put("topic", new TableInfo.Column("topic", "TEXT", false, 0, null, 1));
        _columnsMessages.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsMessages.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
        _columnsMessages.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, 1));
        _columnsMessages.put("for_send", new TableInfo.Column("for_send", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("send_state", new TableInfo.Column("send_state", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("is_readed", new TableInfo.Column("is_readed", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("is_burned", new TableInfo.Column("is_burned", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("time_readed", new TableInfo.Column("time_readed", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("time_receipt", new TableInfo.Column("time_receipt", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMessages = new HashSet<TableInfo.ForeignKey>(0);
        // Each Index entry carries its name, unique flag and ordered column list. An index on disk
        // that differs in any of these fails the comparison.
        final HashSet<TableInfo.Index> _indicesMessages = new HashSet<TableInfo.Index>(10);
        _indicesMessages.add(new TableInfo.Index("index_messages_id", true, Arrays.asList("id")));
        _indicesMessages.add(new TableInfo.Index("index_messages_pid", true, Arrays.asList("pid")));
        _indicesMessages.add(new TableInfo.Index("index_messages_msg_id", true, Arrays.asList("msg_id")));
        _indicesMessages.add(new TableInfo.Index("index_messages_chat_id_me", false, Arrays.asList("chat_id_me")));
        _indicesMessages.add(new TableInfo.Index("index_messages_chat_id_other", false, Arrays.asList("chat_id_other")));
        _indicesMessages.add(new TableInfo.Index("index_messages_topic", false, Arrays.asList("topic")));
        _indicesMessages.add(new TableInfo.Index("index_messages_timestamp", false, Arrays.asList("timestamp")));
        _indicesMessages.add(new TableInfo.Index("index_messages_for_send", false, Arrays.asList("for_send")));
        _indicesMessages.add(new TableInfo.Index("index_messages_send_state", false, Arrays.asList("send_state")));
        _indicesMessages.add(new TableInfo.Index("index_messages_time_receipt", false, Arrays.asList("time_receipt")));
        final TableInfo _infoMessages = new TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        // TableInfo.read() reads the live table's columns, foreign keys and indices from the open
        // database. equals() then compares them with the expected TableInfo built above.
        final TableInfo _existingMessages = TableInfo.read(_db, "messages");
        if (!_infoMessages.equals(_existingMessages)) {
          // The first table that fails the comparison ends validation, and later tables are not
          // read. The message names the table and its entity class and prints both shapes. For
          // example, a messages table without time_receipt lists that column under Expected but
          // not under Found.
          return new RoomOpenHelper.ValidationResult(false, "messages(org.valnerex.mobile.app.model.db.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        final HashMap<String, TableInfo.Column> _columnsContact = new HashMap<String, TableInfo.Column>(14);
        _columnsContact.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsContact.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsContact.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, 1));
        _columnsContact.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 0, null, 1));
        _columnsContact.put("name_first", new TableInfo.Column("name_first", "TEXT", true, 0, null, 1));
        _columnsContact.put("name_last", new TableInfo.Column("name_last", "TEXT", false, 0, null, 1));
        _columnsContact.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
        _columnsContact.put("notes", new TableInfo.Column("notes", "TEXT", false, 0, null, 1));
        _columnsContact.put("options", new TableInfo.Column("options", "TEXT", false, 0, null, 1));
        _columnsContact.put("original", new TableInfo.Column("original", "TEXT", false, 0, null, 1));
        _columnsContact.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, 1));
        _columnsContact.put("time_create", new TableInfo.Column("time_create", "INTEGER", true, 0, null, 1));
        _columnsContact.put("time_update", new TableInfo.Column("time_update", "INTEGER", true, 0, null, 1));
        _columnsContact.put("time_expire", new TableInfo.Column("time_expire", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContact = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContact = new HashSet<TableInfo.Index>(6);
        // Columns of a composite index are compared in order, so an index on disk over (name_last,
        // name_first) would not match this one.
        _indicesContact.add(new TableInfo.Index("index_contact_name_first_name_last", true, Arrays.asList("name_first", "name_last")));
        _indicesContact.add(new TableInfo.Index("index_contact_address", true, Arrays.asList("address")));
        _indicesContact.add(new TableInfo.Index("index_contact_chat_id", true, Arrays.asList("chat_id")));
        _indicesContact.add(new TableInfo.Index("index_contact_id", false, Arrays.asList("id")));
        _indicesContact.add(new TableInfo.Index("index_contact_type", false, Arrays.asList("type")));
        _indicesContact.add(new TableInfo.Index("index_contact_version", false, Arrays.asList("version")));
        final TableInfo _infoContact = new TableInfo("contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final TableInfo _existingContact = TableInfo.read(_db, "contact");
        if (!_infoContact.equals(_existingContact)) {
          return new RoomOpenHelper.ValidationResult(false, "contact(org.valnerex.mobile.app.model.db.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        // The same check follows for topic, subscriber and blacklist, each with its own column map
        // and index set.
        final HashMap<String, TableInfo.Column> _columnsTopic = new HashMap<String, TableInfo.Column>(7);
        _columnsTopic.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTopic.put("topic", new TableInfo.Column("topic", "TEXT", true, 0, null, 1));
        _columnsTopic.put("number", new TableInfo.Column("number", "INTEGER", true, 0, null, 1));
        _columnsTopic.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0, null, 1));
        _columnsTopic.put("theme_id", new TableInfo.Column("theme_id", "INTEGER", true, 0, null, 1));
        _columnsTopic.put("time_update", new TableInfo.Column("time_update", "INTEGER", true, 0, null, 1));
        _columnsTopic.put("expire_at", new TableInfo.Column("expire_at", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTopic = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTopic = new HashSet<TableInfo.Index>(2);
        _indicesTopic.add(new TableInfo.Index("index_topic_topic", true, Arrays.asList("topic")));
        _indicesTopic.add(new TableInfo.Index("index_topic_id", false, Arrays.asList("id")));
        final TableInfo _infoTopic = new TableInfo("topic", _columnsTopic, _foreignKeysTopic, _indicesTopic);
        final TableInfo _existingTopic = TableInfo.read(_db, "topic");
        if (!_infoTopic.equals(_existingTopic)) {
          return new RoomOpenHelper.ValidationResult(false, "topic(org.valnerex.mobile.app.model.db.Topic).\n"
                  + " Expected:\n" + _infoTopic + "\n"
                  + " Found:\n" + _existingTopic);
        }
        final HashMap<String, TableInfo.Column> _columnsSubscriber = new HashMap<String, TableInfo.Column>(8);
        _columnsSubscriber.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsSubscriber.put("topic", new TableInfo.Column("topic", "TEXT", true, 0, null, 1));
        _columnsSubscriber.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 0, null, 1));
        _columnsSubscriber.put("prm_p_i", new TableInfo.Column("prm_p_i", "INTEGER", true, 0, null, 1));
        _columnsSubscriber.put("time_create", new TableInfo.Column("time_create", "INTEGER", true, 0, null, 1));
        _columnsSubscriber.put("expire_at", new TableInfo.Column("expire_at", "INTEGER", true, 0, null, 1));
        _columnsSubscriber.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, 1));
        _columnsSubscriber.put("subscribed", new TableInfo.Column("subscribed", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSubscriber = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSubscriber = new HashSet<TableInfo.Index>(3);
        _indicesSubscriber.add(new TableInfo.Index("index_subscriber_topic_chat_id", true, Arrays.asList("topic", "chat_id")));
        _indicesSubscriber.add(new TableInfo.Index("index_subscriber_time_create", false, Arrays.asList("time_create")));
        _indicesSubscriber.add(new TableInfo.Index("index_subscriber_id", false, Arrays.asList("id")));
        final TableInfo _infoSubscriber = new TableInfo("subscriber", _columnsSubscriber, _foreignKeysSubscriber, _indicesSubscriber);
        final TableInfo _existingSubscriber = TableInfo.read(_db, "subscriber");
        if (!_infoSubscriber.equals(_existingSubscriber)) {
          return new RoomOpenHelper.ValidationResult(false, "subscriber(org.valnerex.mobile.app.model.db.Subscriber).\n"
                  + " Expected:\n" + _infoSubscriber + "\n"
                  + " Found:\n" + _existingSubscriber);
        }
        final HashMap<String, TableInfo.Column> _columnsBlacklist = new HashMap<String, TableInfo.Column>(5);
        _columnsBlacklist.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsBlacklist.put("topic", new TableInfo.Column("topic", "TEXT", true, 0, null, 1));
        _columnsBlacklist.put("chat_id", new TableInfo.Column("chat_id", "TEXT", true, 0, null, 1));
        _columnsBlacklist.put("prm_p_i", new TableInfo.Column("prm_p_i", "INTEGER", true, 0, null, 1));
        _columnsBlacklist.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlacklist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlacklist = new HashSet<TableInfo.Index>(2);
        _indicesBlacklist.add(new TableInfo.Index("index_blacklist_topic_chat_id", true, Arrays.asList("topic", "chat_id")));
        _indicesBlacklist.add(new TableInfo.Index("index_blacklist_id", false, Arrays.asList("id")));
        final TableInfo _infoBlacklist = new TableInfo("blacklist", _columnsBlacklist, _foreignKeysBlacklist, _indicesBlacklist);
        final TableInfo _existingBlacklist = TableInfo.read(_db, "blacklist");
        if (!_infoBlacklist.equals(_existingBlacklist)) {
          return new RoomOpenHelper.ValidationResult(false, "blacklist(org.valnerex.mobile.app.model.db.BlackList).\n"
                  + " Expected:\n" + _infoBlacklist + "\n"
                  + " Found:\n" + _existingBlacklist);
        }
        // Reached only when all five tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "44478bb15eaf786004c7b03996a2bed3", "3d844018c62be4a8d384c3e41dbb1bc0");
    // A missing context fails before any helper is built. The name is passed on unchanged, and
    // with SupportSQLiteOpenHelper a null name gives an in-memory database.
    final Context _context = configuration.context;
    final String name = configuration.name;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    // The helper configuration carries only the context, the name and the RoomOpenHelper built
    // above as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(_context).name(name).callback(_openCallback).build();
    // The factory from the configuration chooses the helper implementation. This method only
    // builds the helper and does not itself open the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Tracks changes on all entity tables.
  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because no FTS shadow tables or views exist. The five names passed below
    // are the tables whose writes the tracker reports.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages","contact","topic","subscriber","blacklist");
  }

  // Deletes all rows, then checkpoints the WAL and vacuums when no transaction is open.
  @Override
  public void clearAllTables() {
    // super.assertNotMainThread() runs before the writable database is fetched.
    super.assertNotMainThread();
    // Getting the writable database can open or create the file, which runs the delegate's
    // createAllTables or onOpen first.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The deletes run between super.beginTransaction() and super.endTransaction().
      // super.setTransactionSuccessful() is reached only if every DELETE succeeded, and
      // super.endTransaction() runs even when one throws.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `contact`");
      _db.execSQL("DELETE FROM `topic`");
      _db.execSQL("DELETE FROM `subscriber`");
      _db.execSQL("DELETE FROM `blacklist`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If a caller already held an outer transaction,
      // endTransaction() above closes only the inner level, inTransaction() stays true, and VACUUM
      // is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    // First check, without the lock: once the field is set, callers get the cached object without
    // synchronizing.
    if (messageDao != null) {
      return messageDao;
    } else {
      // All five getters lock on this database object, so the first-time creation of different
      // DAOs also waits on one another.
      synchronized(this) {
        // Second check, under the lock: two threads that both saw null arrive here one at a time,
        // and only the first creates MessageDao_Impl.
        if(messageDao == null) {
          messageDao = new MessageDao_Impl(this);
        }
        return messageDao;
      }
    }
  }

  /**
   * Same two-check pattern as messageDao(), caching a ContactDao_Impl in contactDao.
   */
  @Override
  public ContactDao contactDao() {
    if (contactDao != null) {
      return contactDao;
    } else {
      synchronized(this) {
        if(contactDao == null) {
          contactDao = new ContactDao_Impl(this);
        }
        return contactDao;
      }
    }
  }

  /**
   * Returns a MessageDao2 backed by TopicDao_Impl and cached in topicDao, using the same two
   * checks.
   */
  @Override
  public MessageDao2 topicDao() {
    if (topicDao != null) {
      return topicDao;
    } else {
      synchronized(this) {
        if(topicDao == null) {
          topicDao = new TopicDao_Impl(this);
        }
        return topicDao;
      }
    }
  }

  /**
   * Same two-check pattern, caching a SubscriberDao_Impl in subscriberDao.
   */
  @Override
  public SubscriberDao subscriberDao() {
    if (subscriberDao != null) {
      return subscriberDao;
    } else {
      synchronized(this) {
        if(subscriberDao == null) {
          subscriberDao = new SubscriberDao_Impl(this);
        }
        return subscriberDao;
      }
    }
  }

  /**
   * Builds and caches a BlacklistDao_Impl in blacklistDao. No other method in this class writes
   * that field.
   */
  @Override
  public BlacklistDao permissionDao() {
    if (blacklistDao != null) {
      return blacklistDao;
    } else {
      synchronized(this) {
        if(blacklistDao == null) {
          blacklistDao = new BlacklistDao_Impl(this);
        }
        return blacklistDao;
      }
    }
  }
}
