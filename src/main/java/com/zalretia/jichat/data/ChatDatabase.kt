/*
 * Defines Room storage for chat messages and gives Hilt one shared DAO, backed by a single
 * database file.
 */
package com.zalretia.jichat.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.zalretia.jichat.model.Chat
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    /**
     * Ids are generated in increasing order, so id order is insertion order; the Flow emits the
     * whole list again after each change to the table.
     */
    @Query("SELECT * FROM Chat ORDER BY id")
    fun getChats(): Flow<List<Chat>>

    @Insert
    suspend fun insert(chat: Chat)

    @Query("DELETE FROM Chat")
    suspend fun deleteAll()
}

@Database(entities = [Chat::class], version = 1, exportSchema = false)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
}

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Tests open the same file through this name.
     */
    const val NAME = "chats.db"

    /**
     * The singleton scope means one database per app process.
     */
    @Provides
    @Singleton
    fun provideChatDao(@ApplicationContext context: Context): ChatDao =
        Room.databaseBuilder(context, ChatDatabase::class.java, NAME).build().chatDao()
}
