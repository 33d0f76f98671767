package org.valnerex.mobile.app.model.db;

import android.content.Context;

import app.data.local.db.room.dao.BlacklistDao;
import app.data.local.db.room.dao.BlacklistDao_Impl;
import app.data.local.db.room.dao.ContactDao;
import app.data.local.db.room.dao.ContactDao_Impl;
import app.data.local.db.room.dao.MessageDao;
import app.data.local.db.room.dao.MessageDao2;
import app.data.local.db.room.dao.MessageDao_Impl;
import app.data.local.db.room.dao.SubscriberDao;
import app.data.local.db.room.dao.SubscriberDao_Impl;
import app.data.local.db.room.dao.TopicDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import o.o.j;
import o.o.k;

public final class DChatDatabase_Impl extends DChatDatabase {
  /**
   * Each DAO field is volatile so that an instance set under the lock in its accessor is seen by
   * threads that read it without the lock.
   */
  public volatile MessageDao messageDao;

  public volatile ContactDao contactDao;

  public volatile MessageDao2 topicDao;

  public volatile SubscriberDao subscriberDao;

  public volatile BlacklistDao blacklistDao;

  // Builds the SQLite open helper for schema version 25.
  @Override
  public o.q.a.c a(o.o.c configuration) {
    // The schema statements and the checks in g() must change together. A column or index edited
    // in one and not the other makes g() return false for every database created from the
    // statements.
    final k _openCallback = new k(configuration, new k.a(25) {
      // Creates all tables and indices.
      @Override
      public void a(o.q.a.b_2 _db) {
        // With AUTOINCREMENT, SQLite never reuses an id, even after rows are deleted. The DELETE
        // statements in d() leave these counters in place, so ids keep rising after a clear.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `pid` TEXT NOT NULL, `msg_id` TEXT NOT NULL, `chat_id_me` TEXT NOT NULL, `chat_id_other` TEXT NOT NULL, `topic` TEXT, `type` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `options` TEXT, `for_send` INTEGER NOT NULL, `send_state` INTEGER NOT NULL, `is_readed` INTEGER NOT NULL, `is_burned` INTEGER NOT NULL, `time_readed` INTEGER NOT NULL, `time_receipt` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_id` ON `messages` (`id`)");
        // pid and msg_id must each be unique across all messages. Writing a second row with an
        // existing value violates these indices.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_pid` ON `messages` (`pid`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_msg_id` ON `messages` (`msg_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chat_id_me` ON `messages` (`chat_id_me`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_chat_id_other` ON `messages` (`chat_id_other`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_topic` ON `messages` (`topic`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_timestamp` ON `messages` (`timestamp`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_for_send` ON `messages` (`for_send`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_send_state` ON `messages` (`send_state`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_time_receipt` ON `messages` (`time_receipt`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `address` TEXT, `chat_id` TEXT NOT NULL, `name_first` TEXT NOT NULL, `name_last` TEXT, `avatar` TEXT, `notes` TEXT, `options` TEXT, `original` TEXT, `version` TEXT NOT NULL, `time_create` INTEGER NOT NULL, `time_update` INTEGER NOT NULL, `time_expire` INTEGER NOT NULL)");
        // name_last is nullable, and SQLite treats NULLs as distinct in a unique index. Two
        // contacts with the same name_first and a NULL name_last are therefore both accepted.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_name_first_name_last` ON `contact` (`name_first`, `name_last`)");
        // address is nullable too, so any number of contacts may have no address. Two contacts
        // with the same non-null address may not.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_address` ON `contact` (`address`)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_chat_id` ON `contact` (`chat_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_id` ON `contact` (`id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_type` ON `contact` (`type`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_version` ON `contact` (`version`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `topic` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topic` TEXT NOT NULL, `number` INTEGER NOT NULL, `avatar` TEXT, `theme_id` INTEGER NOT NULL, `time_update` INTEGER NOT NULL, `expire_at` INTEGER NOT NULL)");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_topic_topic` ON `topic` (`topic`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_topic_id` ON `topic` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `subscriber` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topic` TEXT NOT NULL, `chat_id` TEXT NOT NULL, `prm_p_i` INTEGER NOT NULL, `time_create` INTEGER NOT NULL, `expire_at` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, `subscribed` INTEGER NOT NULL)");
        // Allows at most one subscriber row per (topic, chat_id) pair. Neither column is nullable,
        // so the pair is always compared in full.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_subscriber_topic_chat_id` ON `subscriber` (`topic`, `chat_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_subscriber_time_create` ON `subscriber` (`time_create`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_subscriber_id` ON `subscriber` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `blacklist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `topic` TEXT NOT NULL, `chat_id` TEXT NOT NULL, `prm_p_i` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL)");
        // Allows at most one blacklist row per (topic, chat_id) pair.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_blacklist_topic_chat_id` ON `blacklist` (`topic`, `chat_id`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_blacklist_id` ON `blacklist` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps exactly one row with id 42 even if this runs against a master
        // table that already has one. This hash string must stay identical to the first string
        // passed after this callback object.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '44478bb15eaf786004c7b03996a2bed3')");
      }

      // Drops all tables and notifies the registered callbacks.
      @Override
      public void b(o.q.a.b_2 _db) {
        // Only the five entity tables are dropped. room_master_table stays, and SQLite removes
        // each table's indices along with it.
        _db.execSQL("DROP TABLE IF EXISTS `messages`");
        _db.execSQL("DROP TABLE IF EXISTS `contact`");
        _db.execSQL("DROP TABLE IF EXISTS `topic`");
        _db.execSQL("DROP TABLE IF EXISTS `subscriber`");
        _db.execSQL("DROP TABLE IF EXISTS `blacklist`");
        // h may be null, in which case no callback runs. The size is read once before the loop,
        // and callbacks run in list order.
        if (DChatDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = DChatDatabase_Impl.this.h.size(); _i < _size; _i++) {
            DChatDatabase_Impl.this.h.get(_i).b(_db);
          }
        }
      }

      // Runs each registered callback's a(_db) in list order. Nothing runs when h is null.
      @Override
      public void c(o.q.a.b_2 _db) {
        if (DChatDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = DChatDatabase_Impl.this.h.size(); _i < _size; _i++) {
            DChatDatabase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      // Keeps the opened database and starts change tracking before notifying the callbacks.
      @Override
      public void d(o.q.a.b_2 _db) {
        // a_4 is assigned before a(_db) and before any callback runs, so both already see the
        // opened database.
        DChatDatabase_Impl.this.a_4 = _db;
        DChatDatabase_Impl.this.a(_db);
        if (DChatDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = DChatDatabase_Impl.this.h.size(); _i < _size; _i++) {
            DChatDatabase_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(o.q.a.b_2 _db) {
      }

      @Override
      public void f(o.q.a.b_2 _db) {
        o.o.s.b_2.a(_db);
      }

      // Checks that every table on disk matches its expected columns and indices.
      @Override
      public k.b_2 g(o.q.a.b_2 _db) {
        // This map has one entry per column of the messages CREATE TABLE and is sized to its 16
        // columns. The boolean is true exactly for the NOT NULL columns (topic and options are
        // false), and 1 appears only on id, the primary key.
        final HashMap<String, o.o.s.c.a> _columnsMessages = new HashMap<String, o.o.s.c.a>(16);
        _columnsMessages.put("id", new o.o.s.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsMessages.put("pid", new o.o.s.c.a("pid", "TEXT", true, 0, null, 1));
        _columnsMessages.put("msg_id", new o.o.s.c.a("msg_id", "TEXT", true, 0, null, 1));
        _columnsMessages.put("chat_id_me", new o.o.s.c.a("chat_id_me", "TEXT", true, 0, null, 1));
        _columnsMessages.put("chat_id_other", new o.o.s.c.a("chat_id_other", "TEXT", true, 0, null, 1));
        _columnsMessages.put("topic", new o.o.s.c.a("topic", "TEXT", false, 0, null, 1));
        _columnsMessages.put("type", new o.o.s.c.a("type", "TEXT", true, 0, null, 1));
        _columnsMessages.put("content", new o.o.s.c.a("content", "TEXT", true, 0, null, 1));
        _columnsMessages.put("timestamp", new o.o.s.c.a("timestamp", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("options", new o.o.s.c.a("options", "TEXT", false, 0, null, 1));
        _columnsMessages.put("for_send", new o.o.s.c.a("for_send", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("send_state", new o.o.s.c.a("send_state", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("is_readed", new o.o.s.c.a("is_readed", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("is_burned", new o.o.s.c.a("is_burned", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("time_readed", new o.o.s.c.a("time_readed", "INTEGER", true, 0, null, 1));
        _columnsMessages.put("time_receipt", new o.o.s.c.a("time_receipt", "INTEGER", true, 0, null, 1));
        final HashSet<o.o.s.c.b_2> _foreignKeysMessages = new HashSet<o.o.s.c.b_2>(0);
        // This set is sized to the 10 messages indices. The true flags match the three CREATE
        // UNIQUE INDEX statements for id, pid and msg_id.
        final HashSet<o.o.s.c.d> _indicesMessages = new HashSet<o.o.s.c.d>(10);
        _indicesMessages.add(new o.o.s.c.d("index_messages_id", true, Arrays.asList("id")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_pid", true, Arrays.asList("pid")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_msg_id", true, Arrays.asList("msg_id")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_chat_id_me", false, Arrays.asList("chat_id_me")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_chat_id_other", false, Arrays.asList("chat_id_other")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_topic", false, Arrays.asList("topic")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_timestamp", false, Arrays.asList("timestamp")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_for_send", false, Arrays.asList("for_send")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_send_state", false, Arrays.asList("send_state")));
        _indicesMessages.add(new o.o.s.c.d("index_messages_time_receipt", false, Arrays.asList("time_receipt")));
        final o.o.s.c _infoMessages = new o.o.s.c("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages);
        final o.o.s.c _existingMessages = o.o.s.c.a(_db, "messages");
        // Tables are checked in a fixed order (messages, contact, topic, subscriber, blacklist),
        // and the method returns at the first mismatch. A failure message therefore names only
        // that table, and the tables after it go unchecked.
        if (!_infoMessages.equals(_existingMessages)) {
          return new k.b_2(false, "messages(org.valnerex.mobile.app.model.db.Message).\n"
                  + " Expected:\n" + _infoMessages + "\n"
                  + " Found:\n" + _existingMessages);
        }
        final HashMap<String, o.o.s.c.a> _columnsContact = new HashMap<String, o.o.s.c.a>(14);
        _columnsContact.put("id", new o.o.s.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsContact.put("type", new o.o.s.c.a("type", "TEXT", true, 0, null, 1));
        _columnsContact.put("address", new o.o.s.c.a("address", "TEXT", false, 0, null, 1));
        _columnsContact.put("chat_id", new o.o.s.c.a("chat_id", "TEXT", true, 0, null, 1));
        _columnsContact.put("name_first", new o.o.s.c.a("name_first", "TEXT", true, 0, null, 1));
        _columnsContact.put("name_last", new o.o.s.c.a("name_last", "TEXT", false, 0, null, 1));
        _columnsContact.put("avatar", new o.o.s.c.a("avatar", "TEXT", false, 0, null, 1));
        _columnsContact.put("notes", new o.o.s.c.a("notes", "TEXT", false, 0, null, 1));
        _columnsContact.put("options", new o.o.s.c.a("options", "TEXT", false, 0, null, 1));
        _columnsContact.put("original", new o.o.s.c.a("original", "TEXT", false, 0, null, 1));
        _columnsContact.put("version", new o.o.s.c.a("version", "TEXT", true, 0, null, 1));
        _columnsContact.put("time_create", new o.o.s.c.a("time_create", "INTEGER", true, 0, null, 1));
        _columnsContact.put("time_update", new o.o.s.c.a("time_update", "INTEGER", true, 0, null, 1));
        _columnsContact.put("time_expire", new o.o.s.c.a("time_expire", "INTEGER", true, 0, null, 1));
        final HashSet<o.o.s.c.b_2> _foreignKeysContact = new HashSet<o.o.s.c.b_2>(0);
        final HashSet<o.o.s.c.d> _indicesContact = new HashSet<o.o.s.c.d>(6);
        _indicesContact.add(new o.o.s.c.d("index_contact_name_first_name_last", true, Arrays.asList("name_first", "name_last")));
        _indicesContact.add(new o.o.s.c.d("index_contact_address", true, Arrays.asList("address")));
        _indicesContact.add(new o.o.s.c.d("index_contact_chat_id", true, Arrays.asList("chat_id")));
        _indicesContact.add(new o.o.s.c.d("index_contact_id", false, Arrays.asList("id")));
        _indicesContact.add(new o.o.s.c.d("index_contact_type", false, Arrays.asList("type")));
        _indicesContact.add(new o.o.s.c.d("index_contact_version", false, Arrays.asList("version")));
        final o.o.s.c _infoContact = new o.o.s.c("contact", _columnsContact, _foreignKeysContact, _indicesContact);
        final o.o.s.c _existingContact = o.o.s.c.a(_db, "contact");
        if (!_infoContact.equals(_existingContact)) {
          return new k.b_2(false, "contact(org.valnerex.mobile.app.model.db.Contact).\n"
                  + " Expected:\n" + _infoContact + "\n"
                  + " Found:\n" + _existingContact);
        }
        final HashMap<String, o.o.s.c.a> _columnsTopic = new HashMap<String, o.o.s.c.a>(7);
        _columnsTopic.put("id", new o.o.s.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsTopic.put("topic", new o.o.s.c.a("topic", "TEXT", true, 0, null, 1));
        _columnsTopic.put("number", new o.o.s.c.a("number", "INTEGER", true, 0, null, 1));
        _columnsTopic.put("avatar", new o.o.s.c.a("avatar", "TEXT", false, 0, null, 1));
        _columnsTopic.put("theme_id", new o.o.s.c.a("theme_id", "INTEGER", true, 0, null, 1));
        _columnsTopic.put("time_update", new o.o.s.c.a("time_update", "INTEGER", true, 0, null, 1));
        _columnsTopic.put("expire_at", new o.o.s.c.a("expire_at", "INTEGER", true, 0, null, 1));
        final HashSet<o.o.s.c.b_2> _foreignKeysTopic = new HashSet<o.o.s.c.b_2>(0);
        final HashSet<o.o.s.c.d> _indicesTopic = new HashSet<o.o.s.c.d>(2);
        _indicesTopic.add(new o.o.s.c.d("index_topic_topic", true, Arrays.asList("topic")));
        _indicesTopic.add(new o.o.s.c.d("index_topic_id", false, Arrays.asList("id")));
        final o.o.s.c _infoTopic = new o.o.s.c("topic", _columnsTopic, _foreignKeysTopic, _indicesTopic);
        final o.o.s.c _existingTopic = o.o.s.c.a(_db, "topic");
        if (!_infoTopic.equals(_existingTopic)) {
          return new k.b_2(false, "topic(org.valnerex.mobile.app.model.db.Topic).\n"
                  + " Expected:\n" + _infoTopic + "\n"
                  + " Found:\n" + _existingTopic);
        }
        final HashMap<String, o.o.s.c.a> _columnsSubscriber = new HashMap<String, o.o.s.c.a>(8);
        _columnsSubscriber.put("id", new o.o.s.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsSubscriber.put("topic", new o.o.s.c.a("topic", "TEXT", true, 0, null, 1));
        _columnsSubscriber.put("chat_id", new o.o.s.c.a("chat_id", "TEXT", true, 0, null, 1));
        _columnsSubscriber.put("prm_p_i", new o.o.s.c.a("prm_p_i", "INTEGER", true, 0, null, 1));
        _columnsSubscriber.put("time_create", new o.o.s.c.a("time_create", "INTEGER", true, 0, null, 1));
        _columnsSubscriber.put("expire_at", new o.o.s.c.a("expire_at", "INTEGER", true, 0, null, 1));
        _columnsSubscriber.put("uploaded", new o.o.s.c.a("uploaded", "INTEGER", true, 0, null, 1));
        _columnsSubscriber.put("subscribed", new o.o.s.c.a("subscribed", "INTEGER", true, 0, null, 1));
        final HashSet<o.o.s.c.b_2> _foreignKeysSubscriber = new HashSet<o.o.s.c.b_2>(0);
        final HashSet<o.o.s.c.d> _indicesSubscriber = new HashSet<o.o.s.c.d>(3);
        _indicesSubscriber.add(new o.o.s.c.d("index_subscriber_topic_chat_id", true, Arrays.asList("topic", "chat_id")));
        _indicesSubscriber.add(new o.o.s.c.d("index_subscriber_time_create", false, Arrays.asList("time_create")));
        _indicesSubscriber.add(new o.o.s.c.d("index_subscriber_id", false, Arrays.asList("id")));
        final o.o.s.c _infoSubscriber = new o.o.s.c("subscriber", _columnsSubscriber, _foreignKeysSubscriber, _indicesSubscriber);
        final o.o.s.c _existingSubscriber = o.o.s.c.a(_db, "subscriber");
        if (!_infoSubscriber.equals(_existingSubscriber)) {
          return new k.b_2(false, "subscriber(org.valnerex.mobile.app.model.db.Subscriber).\n"
                  + " Expected:\n" + _infoSubscriber + "\n"
                  + " Found:\n" + _existingSubscriber);
        }
        final HashMap<String, o.o.s.c.a> _columnsBlacklist = new HashMap<String, o.o.s.c.a>(5);
        _columnsBlacklist.put("id", new o.o.s.c.a("id", "INTEGER", true, 1, null, 1));
        _columnsBlacklist.put("topic", new o.o.s.c.a("topic", "TEXT", true, 0, null, 1));
        _columnsBlacklist.put("chat_id", new o.o.s.c.a("chat_id", "TEXT", true, 0, null, 1));
        _columnsBlacklist.put("prm_p_i", new o.o.s.c.a("prm_p_i", "INTEGER", true, 0, null, 1));
        _columnsBlacklist.put("uploaded", new o.o.s.c.a("uploaded", "INTEGER", true, 0, null, 1));
        final HashSet<o.o.s.c.b_2> _foreignKeysBlacklist = new HashSet<o.o.s.c.b_2>(0);
        final HashSet<o.o.s.c.d> _indicesBlacklist = new HashSet<o.o.s.c.d>(2);
        _indicesBlacklist.add(new o.o.s.c.d("index_blacklist_topic_chat_id", true, Arrays.asList("topic", "chat_id")));
        _indicesBlacklist.add(new o.o.s.c.d("index_blacklist_id", false, Arrays.asList("id")));
        final o.o.s.c _infoBlacklist = new o.o.s.c("blacklist", _columnsBlacklist, _foreignKeysBlacklist, _indicesBlacklist);
        final o.o.s.c _existingBlacklist = o.o.s.c.a(_db, "blacklist");
        if (!_infoBlacklist.equals(_existingBlacklist)) {
          return new k.b_2(false, "blacklist(org.valnerex.mobile.app.model.db.BlackList).\n"
                  + " Expected:\n" + _infoBlacklist + "\n"
                  + " Found:\n" + _existingBlacklist);
        }
        // This point is reached only when all five tables matched.
        return new k.b_2(true, null);
      }
    }, "44478bb15eaf786004c7b03996a2bed3", "3d844018c62be4a8d384c3e41dbb1bc0");
    // The context is checked only after the callback is built. A null context ends with
    // IllegalArgumentException, and no helper is created.
    final Context _context = configuration.b;
    final String name = configuration.c;
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final o.q.a.c.b_2 _sqliteConfig = new o.q.a.c.b_2(_context, name, _openCallback);
    final o.q.a.c _helper = configuration.a.create(_sqliteConfig);
    return _helper;
  }

  // Tracks changes on all entity tables.
  @Override
  public o.o.h f() {
    // No shadow tables or views exist, so both maps stay empty. The table names must match those
    // in the CREATE statements, and a table left out here is not passed to the tracker.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new o.o.h(this, _shadowTablesMap, _viewTables, "messages","contact","topic","subscriber","blacklist");
  }

  // Deletes all rows, then checkpoints the WAL and vacuums when no transaction is open.
  @Override
  public void d() {
    // super.a() runs before the writable database is fetched.
    super.a();
    final o.q.a.b_2 _db = super.k().getWritableDatabase();
    try {
      // The deletes run between super.c() and super.g(). super.q() is reached only if every DELETE
      // succeeded, and super.g() runs even when one throws.
      super.c();
      // No table declares a foreign key, so the order of these deletes carries no constraint.
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `contact`");
      _db.execSQL("DELETE FROM `topic`");
      _db.execSQL("DELETE FROM `subscriber`");
      _db.execSQL("DELETE FROM `blacklist`");
      super.q();
    } finally {
      super.g();
      // Only the checkpoint's side effect matters, so the cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. When an outer transaction is still open, the
      // rows are gone but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked creation: the volatile read lets later calls skip the lock, and the second null
   * check under the lock means one database object creates at most one MessageDao_Impl.
   */
  @Override
  public MessageDao messageDao() {
    if (messageDao != null) {
      return messageDao;
    } else {
      synchronized(this) {
        if(messageDao == null) {
          messageDao = new MessageDao_Impl(this);
        }
        return messageDao;
      }
    }
  }

  /**
   * Same lazy single-instance creation as messageDao(), for contactDao.
   */
  @Override
  public ContactDao sessionDao() {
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
   * Same lazy single-instance creation as messageDao(). The field is typed MessageDao2 and holds a
   * TopicDao_Impl.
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
   * Same lazy single-instance creation as messageDao(), for subscriberDao.
   */
  @Override
  public SubscriberDao nodeDao() {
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
   * Same lazy single-instance creation as messageDao(), for blacklistDao.
   */
  @Override
  public BlacklistDao userDao() {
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
