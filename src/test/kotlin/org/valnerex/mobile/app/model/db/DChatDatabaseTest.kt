/*
 * Robolectric tests of DChatDatabase, the per-account Room database, and of the stores built on
 * its DAOs, run against real SQLite files in the test application's database directory. Accounts
 * are opened through getDatabase. The first test shows that it returns the cached INSTANCE for the
 * same account and replaces that INSTANCE when another account is opened. reset clears the
 * singleton before each test, and close shuts whatever is left open after it. Store calls are
 * checked by reading rows back with raw queries on the open helper's connection rather than
 * through the DAOs, so each assertion sees what was really written.
 */
package org.valnerex.mobile.app.model.db

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.valnerex.mobile.app.TestKit.io
import org.valnerex.mobile.app.data.ContactStore
import org.valnerex.mobile.app.data.MessageStore
import org.valnerex.mobile.app.data.PermissionStore
import org.valnerex.mobile.app.data.SubscriptionStore
import org.valnerex.mobile.app.data.TopicStore
import org.valnerex.mobile.app.data.entity.ContactType
import org.valnerex.mobile.app.data.entity.DeliveryStatus

@RunWith(RobolectricTestRunner::class)
class DChatDatabaseTest {
    /**
     * The Robolectric application; its getDatabasePath shows where each account's file is written.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One scope, handed to every getDatabase call in the class.
     */
    private val scope = CoroutineScope(Job())
    private val password = "secret".toByteArray()

    /**
     * Clears the singleton so that the first open of each test builds a new database instead of
     * returning one left by an earlier test.
     */
    @Before
    fun reset() {
        DChatDatabase.INSTANCE = null
    }

    /**
     * Closes only the last opened instance; the ?. skips this when a test failed before opening
     * anything. Earlier instances are closed by the tests themselves.
     */
    @After
    fun close() {
        DChatDatabase.INSTANCE?.close()
    }

    /**
     * Opens, or reuses, one account's database with the shared password and scope.
     */
    private fun open(account: String) = DChatDatabase.getDatabase(context, account, password, scope)

    /**
     * Builds a message row with a fixed text, time and Pending state. Both the pid ("pid-" +
     * msgId) and the msg_id come from msgId, so two calls with the same msgId clash on both unique
     * indices. Only forSend, readed, topic and src vary between calls.
     */
    private fun message(msgId: String, forSend: Boolean, readed: Boolean, topic: String? = null, src: String = "peer") =
        Message(0L, "pid-$msgId", msgId, "me", src, topic, "text", "hello", 100L, null, forSend,
            DeliveryStatus.Pending.code(), readed, false, 0L, 500L)

    /**
     * Reads one number: the first column of the first row of a raw query on the readable
     * connection, with args bound to the ? marks. The use block closes the cursor, and the query
     * is expected to return a row.
     */
    private fun DChatDatabase.long(sql: String, vararg args: Any?): Long =
        openHelper.readableDatabase.query(sql, args).use { it.moveToFirst(); it.getLong(0) }

    /**
     * The table name is spliced in with backticks because SQLite binds values, not identifiers.
     */
    private fun DChatDatabase.count(table: String) = long("SELECT COUNT(*) FROM `$table`")

    /**
     * One account, one file. The same account gives the same instance and another account replaces
     * INSTANCE. Rows survive a reopen, and a missing identity row makes the open validate every
     * table.
     */
    @Test
    fun eachAccountHasItsOwnDatabaseAtVersion25CheckedOnOpen() {
        val alice = open("alice")
        assertSame(alice, open("alice"))
        io {
            // Version 25 is read from the file itself through the writable connection.
            assertEquals(25, alice.openHelper.writableDatabase.version)
            // One unread incoming row addressed to me, counted again after alice is reopened.
            MessageStore(alice.messageDao()).insert(message("m1", forSend = false, readed = false))
        }
        // Files are named nkn_ followed by the account.
        assertTrue(context.getDatabasePath("nkn_alice.db").exists())

        val bob = open("bob")
        assertNotSame(alice, bob)
        // Opening bob moved the singleton away from alice.
        assertSame(bob, DChatDatabase.INSTANCE)
        assertEquals(0, io { MessageStore(bob.messageDao()).unreadCount("me") })
        assertTrue(context.getDatabasePath("nkn_bob.db").exists())
        // Closed while INSTANCE points at bob, so bob stays the cached instance.
        alice.close()

        // Reopened, alice's file keeps its rows.
        var again = open("alice")
        assertEquals(1, io { MessageStore(again.messageDao()).unreadCount("me") })
        again.close()

        // Without Room's identity row the open checks every table against the schema: it passes.
        val path = context.getDatabasePath("nkn_alice.db").path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE room_master_table")
        }
        // Switching the singleton to bob first makes the next open("alice") build a new database.
        // Otherwise it would return the closed alice instance, which stays cached when no other
        // account is opened in between.
        open("bob")
        again = open("alice")
        // The open rewrote the identity row: exactly one row is back.
        assertEquals(1L, io { again.count("room_master_table") })
        assertEquals(1, io { MessageStore(again.messageDao()).unreadCount("me") })
        again.close()

        // A table that differs from the schema fails the check and is named.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE room_master_table")
            // Only the index is missing now, so the topic table no longer matches the schema.
            it.execSQL("DROP INDEX index_topic_topic")
        }
        open("bob")
        again = open("alice")
        // The open happens on the first query, not in open(), so the failure comes from count and
        // runCatching catches it.
        val error = runCatching { io { again.count("topic") } }.exceptionOrNull()
        // Passing the error as the assertion message shows the real exception if the check fails.
        // The expected text names the table and its entity class.
        assertTrue("$error", error is IllegalStateException
                && error.message!!.contains("topic(org.valnerex.mobile.app.model.db.Topic)"))
        again.close()
    }

    /**
     * Message store behaviour the service depends on: unique ids, unread counts, delivery updates,
     * deletes and topic echoes.
     */
    @Test
    fun storesKeepMessagesAsTheServiceUsesThem() {
        val db = open("carol")
        val store = MessageStore(db.messageDao())
        io {
            // Two unread incoming rows, one read incoming row and two outgoing rows.
            store.insert(message("in-1", forSend = false, readed = false))
            store.insert(message("in-2", forSend = false, readed = false))
            store.insert(message("in-read", forSend = false, readed = true))
            store.insert(message("out-1", forSend = true, readed = true))
            store.insert(message("rcpt-1", forSend = true, readed = true))
            // The unique pid and msg_id indices refuse a second row with the same ids.
            store.insert(message("in-1", forSend = false, readed = false))
            // The duplicate insert throws nothing; it just leaves the count at five.
            assertEquals(5L, db.count("messages"))
            // Two, in-1 and in-2: in-read is read, and out-1 and rcpt-1 are outgoing, so only
            // incoming unread rows for the given target count.
            assertEquals(2, store.unreadCount("me"))
            assertEquals(0, store.unreadCount("someone-else"))

            // markDelivered sets both the Received state and the receipt time of the named row.
            store.markDelivered("out-1", 1234L)
            assertEquals(DeliveryStatus.Received.code().toLong(),
                db.long("SELECT send_state FROM messages WHERE msg_id = ?", "out-1"))
            assertEquals(1234L, db.long("SELECT time_receipt FROM messages WHERE msg_id = ?", "out-1"))
            // updateStatus changes the state of an incoming row as well.
            store.updateStatus("in-2", DeliveryStatus.Failed)
            assertEquals(DeliveryStatus.Failed.code().toLong(),
                db.long("SELECT send_state FROM messages WHERE msg_id = ?", "in-2"))
            store.removeReceipt("rcpt-1")
            store.delete("in-read")
            // removeReceipt and delete each removed one row: 5 - 2 = 3.
            assertEquals(3L, db.count("messages"))

            // On a topic: this account's own message coming back is marked delivered, a new one is saved.
            store.insert(message("mine", forSend = true, readed = true, topic = "news"))
            // The echo returns true and adds no row; the stored outgoing row turns Received.
            assertTrue(store.saveTopicMessage(message("mine", forSend = false, readed = false, topic = "news")))
            assertEquals(DeliveryStatus.Received.code().toLong(),
                db.long("SELECT send_state FROM messages WHERE msg_id = ?", "mine"))
            // A new message from dave returns false and is stored.
            assertFalse(store.saveTopicMessage(message("t-1", forSend = false, readed = false, "news", "dave")))
            // The test expects false while t-1 is dave's only message on news, and true for t-2
            // once t-1 is already stored.
            assertFalse(store.isTopicSender("news", "dave", "t-1"))
            assertFalse(store.saveTopicMessage(message("t-2", forSend = false, readed = false, "news", "dave")))
            assertTrue(store.isTopicSender("news", "dave", "t-2"))
            // 4 + t-1 + t-2 = 6.
            assertEquals(6L, db.count("messages"))

            val topics = TopicStore(db.topicDao())
            topics.insert(Topic(0L, "news", 0, null, 1, 1L, -1))
            // A second topic named news is refused without an exception, so one row remains.
            topics.insert(Topic(0L, "news", 0, null, 1, 2L, -1))
            assertEquals(1L, db.count("topic"))
        }
    }

    /**
     * Contact updates and unique names, subscriber and blacklist rows with their upload marks, and
     * clearing every table.
     */
    @Test
    fun storesKeepContactsSubscribersAndPermissions() {
        val db = open("erin")
        io {
            val contacts = ContactStore(db.contactDao())
            // A stranger with options {} and expiresIn 3600, created and updated at 10.
            contacts.insert(Contact(0L, ContactType.Stranger.value(), null, "addr-1", "Bob", "Smith", null, null, null,
                "{}", "v1", 10L, 10L, 3600L))
            // Read back to get the id the database gave the row.
            val bob = contacts.byAddress("addr-1")!!
            // The service's update: every column handed back positionally, some replaced.
            contacts.update(Contact(bob.id(), bob.type(), bob.address(), bob.chatId(), "Robert", bob.lastName(),
                "/a.png", bob.notes(), bob.options(), null, "v2", bob.createdAt(), 20L, bob.expiresIn()))
            val updated = contacts.byAddress("addr-1")!!
            // The update keeps createdAt 10 and expiresIn 3600 while the replaced fields change.
            assertEquals(listOf("Robert", "Smith", "/a.png", "v2", 10L, 20L, 3600L), listOf(updated.firstName(),
                updated.lastName(), updated.avatar(), updated.profileVersion(), updated.createdAt(),
                updated.updatedAt(), updated.expiresIn()))
            // updateDeleteAfter writes deleteAfterSeconds into the options JSON text.
            contacts.updateDeleteAfter("addr-1", 30L)
            assertTrue(contacts.byAddress("addr-1")!!.options()!!.contains("\"deleteAfterSeconds\":30"))

            // Same first and last name: refused; a NULL last name is distinct each time.
            contacts.insert(Contact(0L, "stranger", null, "addr-2", "Robert", "Smith", null, null, null, null, "", 0, 0, 0))
            // Robert Smith already exists after the update, so addr-2 is not stored.
            assertNull(contacts.byAddress("addr-2"))
            contacts.insert(Contact(0L, "stranger", null, "addr-3", "Eve", null, null, null, null, null, "", 0, 0, 0))
            contacts.insert(Contact(0L, "stranger", null, "addr-4", "Eve", null, null, null, null, null, "", 0, 0, 0))
            // Three rows: addr-1, addr-3 and addr-4.
            assertEquals(3L, db.count("contact"))
            // currentUser finds only a contact of type Me, and there is none until the next
            // insert.
            assertNull(contacts.currentUser())
            contacts.insert(Contact(0L, ContactType.Me.value(), null, "me", "Me", null, null, null, null, null, "v9", 0, 0, 0))
            assertEquals("v9", contacts.currentUser()!!.profileVersion())

            // Subscriber and blacklist rows are written with raw SQL, bypassing the DAOs.
            val sql = db.openHelper.writableDatabase
            for ((chatId, subscribed) in listOf("s1" to 1, "s2" to 0, "s3" to 1)) {
                // time_create is the code of the chat id's last character (49, 50 and 51 for s1,
                // s2 and s3), so times ascend in insertion order. s2 is the only row not
                // subscribed, and prm_p_i starts at -1.
                sql.execSQL("INSERT INTO subscriber (topic, chat_id, prm_p_i, time_create, expire_at, uploaded, subscribed)" +
                        " VALUES (?, ?, -1, ?, 0, 0, ?)", arrayOf("room", chatId, chatId.last().code, subscribed))
                sql.execSQL("INSERT INTO blacklist (topic, chat_id, prm_p_i, uploaded) VALUES (?, ?, -1, 0)",
                    arrayOf("room", chatId))
            }
            val subs = SubscriptionStore(db.subscriberDao())
            val perms = PermissionStore(db.permissionDao())
            // Only subscribed rows count: s1 and s3.
            assertEquals(2, subs.subscriberCount("room"))
            assertEquals(listOf("s1", "s3"), subs.subscriberAddresses("room"))
            assertEquals(0, subs.subscriberCount("elsewhere"))
            // Each markUploaded touches one row of its own table only. s2 in subscriber gets page
            // 4 and s3 in blacklist gets page 2; the others keep -1 and stay not uploaded.
            subs.markUploaded("room", "s2", 4)
            perms.markUploaded("room", "s3", 2)
            assertEquals(listOf(Triple("s1", -1, false), Triple("s2", 4, true), Triple("s3", -1, false)),
                subs.subscribers("room").map { Triple(it.address(), it.page(), it.isUploaded()) })
            assertEquals(listOf(Triple("s1", -1, false), Triple("s2", -1, false), Triple("s3", 2, true)),
                perms.permissions("room").map { Triple(it.address(), it.page(), it.isUploaded()) })
            // A second row with the same topic and chat id, written through raw SQL, throws
            // SQLiteConstraintException, while the store inserts above returned quietly.
            val duplicate = runCatching {
                sql.execSQL("INSERT INTO subscriber (topic, chat_id, prm_p_i, time_create, expire_at, uploaded, subscribed)" +
                        " VALUES ('room', 's1', 0, 0, 0, 0, 1)")
            }
            assertTrue(duplicate.exceptionOrNull() is android.database.sqlite.SQLiteConstraintException)

            MessageStore(db.messageDao()).insert(message("x", forSend = false, readed = false))
            TopicStore(db.topicDao()).insert(Topic(0L, "room", 0, null, 1, 1L, -1))
            // clearAllTables empties the entity tables, checked here on all five.
            db.clearAllTables()
            assertEquals(listOf(0L, 0L, 0L, 0L, 0L),
                listOf("messages", "contact", "topic", "subscriber", "blacklist").map { db.count(it) })
        }
    }
}
