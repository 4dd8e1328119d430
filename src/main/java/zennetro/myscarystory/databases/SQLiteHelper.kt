/*
 * Keeps a local SQLite record of watched stories in a single table, which is created the first
 * time the database is opened. insertNewWatched stores only a story id, while insertWatchedFull
 * also stores title, author and image. checkIsWatched tests whether a story id is present, and
 * getWatchedStories reads all rows, newest first. Each method opens the database itself and closes
 * it before returning, so calls do not depend on one another.
 */
package zennetro.myscarystory.databases

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import zennetro.myscarystory.utils.Constants
import zennetro.myscarystory.utils.WatchedStoryModel

class SQLiteHelper(context: Context) : SQLiteOpenHelper(context, Constants.SQLITE_DB_NAME, null, Constants.SQLITE_DB_VER) {

    val TABLE_WATCHED = "watched"
    /**
     * The table's own autoincrement id follows insertion order; story_id has no unique constraint,
     * so inserting the same story twice adds a second row.
     */
    val CREATE_TABLE_WATCHED = "CREATE TABLE IF NOT EXISTS '$TABLE_WATCHED' ('id' INTEGER PRIMARY KEY AUTOINCREMENT, 'story_id' INTEGER," +
            "'title' TEXT, 'image' TEXT, 'author' TEXT)"

    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(CREATE_TABLE_WATCHED)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    fun insertNewWatched(id: Int) {
        val cv = ContentValues()
        cv.put("story_id", id)
        writableDatabase.use { db ->
            db.insert(TABLE_WATCHED, null, cv)
        }
    }

    fun insertWatchedFull(id: Int, title: String, author: String, image: String) {
        val cv = ContentValues()
        cv.put("story_id", id)
        cv.put("title", title)
        cv.put("author", author)
        cv.put("image", image)
        writableDatabase.use { db ->
            db.insert(TABLE_WATCHED, null, cv)
        }
    }

    fun checkIsWatched(id: Int): Boolean {
        val db = readableDatabase
        val cursor = db.query(TABLE_WATCHED, arrayOf("story_id"), "story_id=?", arrayOf(id.toString()), null, null, null)
        val count = cursor.count
        cursor.close()
        db.close()
        return count > 0
    }

    fun getWatchedStories(): MutableList<WatchedStoryModel> {
        val list = mutableListOf<WatchedStoryModel>()
        val db = readableDatabase
        // Sorting by id in descending order lists the most recently inserted rows first; rows
        // saved by insertNewWatched come back with null title and author.
        val cursor = db.query(TABLE_WATCHED, null, null, null, null, null, "id DESC")
        while (cursor.moveToNext()) {
            val id = cursor.getString(cursor.getColumnIndex("story_id"))
            val title = cursor.getString(cursor.getColumnIndex("title"))
            val author = cursor.getString(cursor.getColumnIndex("author"))
            val image = cursor.getString(cursor.getColumnIndex("image"))
            list.add(WatchedStoryModel(id, title, author))
        }

        cursor.close()
        db.close()
        return list
    }

}
