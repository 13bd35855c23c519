/*
 * Declares the Room database behind the app's tables, hands out its DAOs, and opens one shared
 * instance for the process. Callers go through getInstance, which builds the database once under a
 * lock. It attaches SeedCallback and the eleven migrations that together step any schema from
 * version 1 up to 12, and on debuggable builds lets Room rebuild the file when no migration path
 * exists. The build is followed by an immediate open, so migrations and first-time seeding run
 * inside getInstance rather than on the first query, and later calls get the cached instance back
 * untouched.
 */
package com.quamevio.bastion.database

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * The version here must equal the highest migration target registered in getInstance; raising it
 * without a Migration that reaches the new number makes opening an existing file fail, except on
 * debuggable builds where the destructive fallback applies. Every table a migration creates must
 * match its entity column for column, index for index, because Room checks the migrated schema
 * against these entities when the file is opened.
 */
@Database(
    entities = [
        CategoryEntity::class,
        DocumentEntity::class,
        DocumentCategoryEntity::class,
        AnnotationEntity::class,
        AnnotationLayerEntity::class,
        WaypointEntity::class,
        ToolShortcutEntity::class,
        ToolShortcutCategoryEntity::class,
        AssistanceReportEntity::class,
        SyncHistoryEntity::class,
        ToolLoadoutEntity::class,
        EmergencyPinEntity::class,
        ContentCategoryMemoryEntity::class,
        HighlightEntity::class,
        ContentSourceEntity::class,
        BookmarkEntity::class,
        ModuleLinkEntity::class,
        ModuleActivityEntity::class,
    ],
    version = 12,
    exportSchema = true,
)
abstract class BastionDatabase : RoomDatabase() {
    /**
     * Room generates the implementation of each abstract accessor below; callers reach every DAO
     * through the shared instance from getInstance.
     */
    abstract fun categoryDao(): CategoryDao
    abstract fun documentDao(): DocumentDao
    abstract fun annotationDao(): AnnotationDao
    abstract fun annotationLayerDao(): AnnotationLayerDao
    abstract fun waypointDao(): WaypointDao
    abstract fun toolShortcutDao(): ToolShortcutDao
    abstract fun assistanceReportDao(): AssistanceReportDao
    abstract fun syncHistoryDao(): SyncHistoryDao
    abstract fun toolLoadoutDao(): ToolLoadoutDao
    abstract fun emergencyPinDao(): EmergencyPinDao
    abstract fun contentCategoryMemoryDao(): ContentCategoryMemoryDao
    abstract fun highlightDao(): HighlightDao
    abstract fun contentSourceDao(): ContentSourceDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun moduleLinkDao(): ModuleLinkDao
    abstract fun moduleActivityDao(): ModuleActivityDao
    abstract fun mapPackageDao(): MapPackageDao
    abstract fun categoryCleanupDao(): CategoryCleanupDao

    companion object {
        private const val DB_NAME = "bastion.db"

        @Volatile
        private var instance: BastionDatabase? = null

        /**
         * Double-checked: the unlocked read serves every call after the first, and the second read
         * inside synchronized keeps two racing first calls from building two databases.
         * openHelperFactory only matters on the call that builds the instance; a factory passed
         * once the instance exists is ignored.
         */
        fun getInstance(
            context: Context,
            openHelperFactory: SupportSQLiteOpenHelper.Factory? = null,
        ): BastionDatabase {
            return instance ?: synchronized(this) {
                instance ?: run {
                    // The application context is kept so the cached singleton does not hold on to
                    // an Activity or other short-lived context.
                    val appContext = context.applicationContext
                    val builder = Room.databaseBuilder(
                        appContext,
                        BastionDatabase::class.java,
                        DB_NAME,
                    )
                    // A supplied factory replaces Room's default open helper for how the file is
                    // opened; with null the default stays.
                    openHelperFactory?.let { builder.openHelperFactory(it) }
                    // Room chains migrations by their start and end versions, not by their order
                    // in this list, so a file at version 4 runs 4→5, then 5→6, and so on up to 12.
                    builder.addCallback(SeedCallback)
                        .addMigrations(
                            MIGRATION_1_2,
                            MIGRATION_2_3,
                            MIGRATION_3_4,
                            MIGRATION_4_5,
                            MIGRATION_5_6,
                            MIGRATION_6_7,
                            MIGRATION_7_8,
                            MIGRATION_8_9,
                            MIGRATION_9_10,
                            MIGRATION_10_11,
                            MIGRATION_11_12,
                        )
                    // FLAG_DEBUGGABLE is tested with a bitwise and. On such builds a missing
                    // migration path drops and recreates the tables instead of throwing, losing
                    // local data there, while other builds throw.
                    if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                        builder.fallbackToDestructiveMigration(true)
                    }
                    // Opened here, so a file that cannot be opened fails this call (the start's
                    // recovery mode) and is never cached.
                    builder.build().also { it.openHelper.writableDatabase }.also { instance = it }
                }
            }
        }

        /** Seeds the factory default categories. Runs only on first creation. */
        private object SeedCallback : Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                // All seed inserts share one transaction, so a failing insert rolls every one
                // back; endTransaction in finally always runs, and setTransactionSuccessful is
                // reached only after the last row.
                db.beginTransaction()
                try {
                    for (seed in CategorySeed.all) {
                        // Each entry of CategorySeed.all becomes one categories row with values
                        // bound through placeholders; isBuiltIn is the literal 1, marking every
                        // seeded row as built in.
                        db.execSQL(
                            "INSERT INTO categories (id, module, name, colorToken, isBuiltIn, " +
                                "sortOrder) VALUES (?, ?, ?, ?, 1, ?)",
                            arrayOf(seed.id, seed.module, seed.name, seed.colorToken, seed.sortOrder),
                        )
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }

        /**
         * The four-column primary key stores a given module record linked to a given host item
         * under a given kind only once, and the (kind, hostId) index serves lookups from the host
         * side.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Links between module records and host items ([ModuleLinkEntity]).
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `module_links` (" +
                        "`moduleId` TEXT NOT NULL, `recordId` TEXT NOT NULL, " +
                        "`kind` TEXT NOT NULL, `hostId` TEXT NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`moduleId`, `recordId`, `kind`, `hostId`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_module_links_kind_hostId` " +
                        "ON `module_links` (`kind`, `hostId`)",
                )
                // Per-module activity log ([ModuleActivityEntity]).
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `module_activity` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`moduleId` TEXT NOT NULL, `at` INTEGER NOT NULL, " +
                        "`action` TEXT NOT NULL, `summary` TEXT NOT NULL, `targetApp` TEXT)",
                )
                // module_activity uses AUTOINCREMENT, so ids of deleted entries are never handed
                // out again; this index serves per-module reads of the log.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_module_activity_moduleId` " +
                        "ON `module_activity` (`moduleId`)",
                )
            }
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Added as nullable without a default, so every row written before version 10
                // reads details as null.
                db.execSQL("ALTER TABLE `sync_history` ADD COLUMN `details` TEXT")
            }
        }

        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ON DELETE CASCADE is declared on docId, so removing a document also removes its
                // highlights when foreign keys are enforced; startChar, endChar and the four rect
                // columns may be null.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `highlights` (" +
                        "`id` TEXT NOT NULL, `docId` TEXT NOT NULL, `kind` TEXT NOT NULL, " +
                        "`itemIndex` INTEGER NOT NULL, `startChar` INTEGER, `endChar` INTEGER, " +
                        "`rectLeft` REAL, `rectTop` REAL, `rectWidth` REAL, `rectHeight` REAL, " +
                        "`snippet` TEXT NOT NULL, `note` TEXT NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), " +
                        "FOREIGN KEY(`docId`) REFERENCES `documents`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_highlights_docId` ON `highlights` (`docId`)",
                )
            }
        }

        /**
         * Each layer's sortOrder becomes the number of layers created strictly earlier: createdAt
         * 100, 200, 200, 300 gives 0, 1, 1, 3, so layers with equal createdAt share a value and
         * the following value is skipped.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // DEFAULT 0 is needed because SQLite refuses to add a NOT NULL column without a
                // default to a table that may already hold rows.
                db.execSQL(
                    "ALTER TABLE `annotation_layers` ADD COLUMN `sortOrder` INTEGER NOT NULL DEFAULT 0",
                )
                // Seed sortOrder from creation order, oldest = 0.
                db.execSQL(
                    "UPDATE `annotation_layers` SET `sortOrder` = " +
                        "(SELECT COUNT(*) FROM `annotation_layers` AS b " +
                        "WHERE b.`createdAt` < `annotation_layers`.`createdAt`)",
                )
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The layer table is created first, then annotations, whose layerId references it
                // with ON DELETE CASCADE so deleting a layer takes its annotations with it.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `annotation_layers` (" +
                        "`id` TEXT NOT NULL, `name` TEXT NOT NULL, `visible` INTEGER NOT NULL, " +
                        "`aorTag` TEXT, `createdAt` INTEGER NOT NULL, `alias` TEXT, " +
                        "`authorCallsign` TEXT, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `annotations` (" +
                        "`id` TEXT NOT NULL, `layerId` TEXT NOT NULL, `type` TEXT NOT NULL, " +
                        "`geometryJson` TEXT NOT NULL, `notes` TEXT NOT NULL, " +
                        "`colorToken` TEXT, `icon` TEXT, `aorTag` TEXT, " +
                        "`createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), " +
                        "FOREIGN KEY(`layerId`) REFERENCES `annotation_layers`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_annotations_layerId` " +
                        "ON `annotations` (`layerId`)",
                )
                // waypoints gains a nullable authorCallsign in the same step; existing waypoints
                // read it as null.
                db.execSQL("ALTER TABLE `waypoints` ADD COLUMN `authorCallsign` TEXT")
            }
        }

        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable addition; waypoints saved before version 6 read alias as null.
                db.execSQL("ALTER TABLE `waypoints` ADD COLUMN `alias` TEXT")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Documents added before version 5 keep a null relativePath, which documentPaths
                // and documentRelativePaths in CategoryCleanupDao leave out.
                db.execSQL("ALTER TABLE `documents` ADD COLUMN `relativePath` TEXT")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite key (md5, sourceUri) lets the same content hash appear once per
                // source URI; inserting the same pair again hits the key.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `content_sources` (" +
                        "`md5` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, " +
                        "`treeUri` TEXT NOT NULL, `label` TEXT NOT NULL, " +
                        "`lastSeenAt` INTEGER NOT NULL, PRIMARY KEY(`md5`, `sourceUri`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_content_sources_md5` " +
                        "ON `content_sources` (`md5`)",
                )
            }
        }

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // profileId is nullable, and kind and profileId each get their own index for
                // lookups on either column.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `emergency_pins` (" +
                        "`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `refId` TEXT NOT NULL, " +
                        "`profileId` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_emergency_pins_kind` " +
                        "ON `emergency_pins` (`kind`)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_emergency_pins_profileId` " +
                        "ON `emergency_pins` (`profileId`)",
                )
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing documents receive storageMode 'COPIED' and available 1 through the
                // column defaults, while sourceUri stays null.
                db.execSQL(
                    "ALTER TABLE `documents` ADD COLUMN " +
                        "`storageMode` TEXT NOT NULL DEFAULT 'COPIED'",
                )
                db.execSQL("ALTER TABLE `documents` ADD COLUMN `sourceUri` TEXT")
                db.execSQL("ALTER TABLE `documents` ADD COLUMN `available` INTEGER NOT NULL DEFAULT 1")
                // content_category_memory is keyed on (md5, categoryId) and cascades on category
                // deletion, so deleting a category also clears its remembered assignments.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `content_category_memory` (" +
                        "`md5` TEXT NOT NULL, `categoryId` TEXT NOT NULL, " +
                        "`isPrimary` INTEGER NOT NULL, PRIMARY KEY(`md5`, `categoryId`), " +
                        "FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_content_category_memory_categoryId` " +
                        "ON `content_category_memory` (`categoryId`)",
                )
            }
        }

        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Only add the column if it isn't already there.
                var present = false
                db.query("PRAGMA table_info(`highlights`)").use { cursor ->
                    while (cursor.moveToNext()) {
                        if (cursor.getString(cursor.getColumnIndexOrThrow("name")) == "locatorJson") {
                            present = true
                        }
                    }
                }
                if (!present) {
                    db.execSQL("ALTER TABLE `highlights` ADD COLUMN `locatorJson` TEXT")
                }
            }
        }

    }
}
