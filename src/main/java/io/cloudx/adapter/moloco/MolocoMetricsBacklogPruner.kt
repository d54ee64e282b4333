package io.cloudx.adapter.moloco

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock

import com.moloco.sdk.BuildConfig

/**
 * Trims the backlog of metrics the Moloco SDK keeps on the device (those it could not send yet) to
 * at most maxRows rows, oldest first, before Moloco starts. The companion is the real pruner; the
 * interface lets Initializer take another.
 */
internal interface MolocoMetricsBacklogPruner {

    fun prune(context: Context, maxRows: Int): PruneResult

    sealed class PruneResult {
        class Pruned(val rowsBefore: Long, val rowsDeleted: Long, val durationMs: Long, val molocoVersion: String?) : PruneResult()
        class NotNeeded(val rowCount: Long) : PruneResult()
        class Skipped(val reason: String) : PruneResult()
        class Failed(val rowsDeleted: Long, val error: Throwable) : PruneResult()
    }

    companion object : MolocoMetricsBacklogPruner {
        private const val DATABASE = "moloco_metrics_backlog.db"
        private const val TABLE = "metrics"
        // Rows go in small batches, so the database is never locked for long.
        private const val BATCH_ROWS = 500L

        override fun prune(context: Context, maxRows: Int): PruneResult {
            val file = context.getDatabasePath(DATABASE)
            if (!file.exists()) return PruneResult.Skipped("no metrics backlog database")
            val started = SystemClock.elapsedRealtime()
            var deleted = 0L
            return try {
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                    val before = DatabaseUtils.queryNumEntries(db, TABLE)
                    if (before <= maxRows) return PruneResult.NotNeeded(before)
                    db.compileStatement(
                        "DELETE FROM $TABLE WHERE id IN (SELECT id FROM $TABLE ORDER BY id LIMIT ?)"
                    ).use { deleteOldest ->
                        while (deleted < before - maxRows) {
                            deleteOldest.bindLong(1, minOf(BATCH_ROWS, before - maxRows - deleted))
                            val n = deleteOldest.executeUpdateDelete()
                            if (n == 0) break
                            deleted += n
                        }
                    }
                    PruneResult.Pruned(before, deleted, SystemClock.elapsedRealtime() - started, BuildConfig.SDK_VERSION_NAME)
                }
            } catch (e: Exception) {
                PruneResult.Failed(deleted, e)
            }
        }
    }
}
