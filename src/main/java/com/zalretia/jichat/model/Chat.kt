/*
 * One stored message row: who sent it, its text and a preformatted time string.
 */
package com.zalretia.jichat.model

import androidx.room.Entity
import androidx.room.PrimaryKey

enum class SenderType { HUMAN, BOT }

@Entity
data class Chat(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sender: SenderType,
    val message: String,
    val time: String
)
