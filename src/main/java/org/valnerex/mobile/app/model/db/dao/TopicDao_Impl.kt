/*
 * Implements MessageDao2 over the `topic` table with the Sql.kt helpers.
 */
package org.valnerex.mobile.app.model.db.dao

import androidx.room.RoomDatabase
import org.valnerex.mobile.app.model.db.Topic

class TopicDao_Impl(private val db: RoomDatabase) : MessageDao2 {
    /**
     * nullif binds an id of 0 as NULL; a refused row returns -1 because of OR IGNORE.
     */
    override fun insert(topic: Topic): Long = db.execInsert(
        "INSERT OR IGNORE INTO `topic` (`id`,`topic`,`number`,`avatar`,`theme_id`,`time_update`,`expire_at`) " +
            "VALUES (nullif(?, 0),?,?,?,?,?,?)",
        topic.id(), topic.topic(), topic.number(), topic.avatar(), topic.themeId(), topic.timeUpdate(), topic.expireAt())

    /**
     * avatar is the only column read as nullable.
     */
    override fun all(): List<Topic> = db.queryRows("SELECT * FROM `topic` ORDER BY `id`") {
        Topic(it.long("id"), it.string("topic"), it.int("number"), it.stringOrNull("avatar"), it.int("theme_id"),
            it.long("time_update"), it.long("expire_at"))
    }
}
