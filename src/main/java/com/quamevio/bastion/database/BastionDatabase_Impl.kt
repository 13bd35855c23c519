/*
 * Implements the abstract BastionDatabase on Room and SQLite. It declares twenty tables, one of
 * them an FTS4 full-text table over document titles and content, and it checks an existing
 * database file against that layout. It also hands out one lazily built DAO for each of its
 * eighteen DAO interfaces. Room drives the open delegate in a fixed order: createAllTables on a
 * new file, onPreMigrate before migrations run, onValidateSchema afterwards, and onOpen each time
 * the database opens. onOpen turns on foreign-key enforcement and starts change tracking. The
 * table names in the DDL, the validation, the invalidation tracker and clearAllTables must stay in
 * step: a table added to one list but not the others is left unvalidated, untracked or uncleared.
 */
package com.quamevio.bastion.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.FtsTableInfo
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Suppresses warnings for the unchecked casts and the underscore-prefixed local names used
 * throughout the class.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class BastionDatabase_Impl : BastionDatabase() {
  /**
   * Each DAO field is a Kotlin lazy delegate, which is synchronized by default, so the
   * implementation is built once on first access even when several threads ask at the same time.
   * Every DAO receives this database instance. The accessor methods at the end of the class simply
   * read these values, so repeated calls return the same object.
   */
  private val _documentDao: Lazy<DocumentDao> = lazy {
    DocumentDao_Impl(this)
  }

  private val _bookmarkDao: Lazy<BookmarkDao> = lazy {
    BookmarkDao_Impl(this)
  }

  private val _categoryDao: Lazy<CategoryDao> = lazy {
    CategoryDao_Impl(this)
  }

  private val _categoryCleanupDao: Lazy<CategoryCleanupDao> = lazy {
    CategoryCleanupDao_Impl(this)
  }

  private val _mapPackageDao: Lazy<MapPackageDao> = lazy {
    MapPackageDao_Impl(this)
  }

  private val _waypointDao: Lazy<WaypointDao> = lazy {
    WaypointDao_Impl(this)
  }

  private val _toolShortcutDao: Lazy<ToolShortcutDao> = lazy {
    ToolShortcutDao_Impl(this)
  }

  private val _toolLoadoutDao: Lazy<ToolLoadoutDao> = lazy {
    ToolLoadoutDao_Impl(this)
  }

  private val _syncHistoryDao: Lazy<SyncHistoryDao> = lazy {
    SyncHistoryDao_Impl(this)
  }

  private val _assistanceReportDao: Lazy<AssistanceReportDao> = lazy {
    AssistanceReportDao_Impl(this)
  }

  private val _emergencyPinDao: Lazy<EmergencyPinDao> = lazy {
    EmergencyPinDao_Impl(this)
  }

  private val _contentCategoryMemoryDao: Lazy<ContentCategoryMemoryDao> = lazy {
    ContentCategoryMemoryDao_Impl(this)
  }

  private val _contentSourceDao: Lazy<ContentSourceDao> = lazy {
    ContentSourceDao_Impl(this)
  }

  private val _annotationLayerDao: Lazy<AnnotationLayerDao> = lazy {
    AnnotationLayerDao_Impl(this)
  }

  private val _annotationDao: Lazy<AnnotationDao> = lazy {
    AnnotationDao_Impl(this)
  }

  private val _highlightDao: Lazy<HighlightDao> = lazy {
    HighlightDao_Impl(this)
  }

  private val _moduleLinkDao: Lazy<ModuleLinkDao> = lazy {
    ModuleLinkDao_Impl(this)
  }

  private val _moduleActivityDao: Lazy<ModuleActivityDao> = lazy {
    ModuleActivityDao_Impl(this)
  }

  /**
   * Room asks for this delegate once, when it sets up the database. All schema knowledge lives in
   * the anonymous subclass: how to create the tables, how to drop them, and how to check what is
   * already on disk.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument, 12, is the schema version that is compared with the version stored in
    // the file to decide whether migrations must run. The second argument is the identity hash
    // that createAllTables writes into room_master_table. The third is a second hash that Room
    // also accepts when it compares the stored value.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(12, "b70cf718eed65a86d0c37bb8ac6d39fb", "8593080c4b02ed09596bf730a638cf26") {
      // Runs only for a database that has no tables yet. Every statement uses IF NOT EXISTS, so
      // running it again on a partly built file creates only what is missing and leaves existing
      // tables and their rows as they are.
      public override fun createAllTables(connection: SQLiteConnection) {
        // primaryCategoryId points at categories, which is created later in this method. SQLite
        // checks foreign keys when rows are written, not when the table is declared, so this order
        // works. If a category is deleted, ON DELETE SET NULL clears the document's
        // primaryCategoryId instead of deleting the document. An INSERT that leaves out
        // storageMode and available stores 'COPIED' and 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `documents` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `filePath` TEXT NOT NULL, `format` TEXT NOT NULL, `primaryCategoryId` TEXT, `aorTag` TEXT, `importedAt` INTEGER NOT NULL, `lastOpenedAt` INTEGER, `readingPositionJson` TEXT, `md5` TEXT NOT NULL, `ftsSource` TEXT NOT NULL, `storageMode` TEXT NOT NULL DEFAULT 'COPIED', `sourceUri` TEXT, `available` INTEGER NOT NULL DEFAULT 1, `relativePath` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`primaryCategoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // The index is not unique, so two documents can share an md5. It only speeds up lookups by
        // content hash and does not block duplicate imports.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_documents_md5` ON `documents` (`md5`)")
        // SQLite does not index the child side of a foreign key by itself. Without this index,
        // each category delete would scan the whole documents table to find the rows to set to
        // NULL.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_documents_primaryCategoryId` ON `documents` (`primaryCategoryId`)")
        // FTS4 virtual table that full-text indexes all three columns, documentId included. No
        // foreign key links it to documents, so deleting a document does not, by itself, remove
        // the matching row here.
        connection.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `document_fts` USING FTS4(`documentId` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL)")
        // Deleting a document cascades to its bookmarks. Example: deleting document "d1" also
        // deletes every bookmark row whose docId is "d1", as long as foreign keys are enabled in
        // onOpen.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` TEXT NOT NULL, `docId` TEXT NOT NULL, `positionJson` TEXT NOT NULL, `label` TEXT NOT NULL, `note` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`docId`) REFERENCES `documents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_bookmarks_docId` ON `bookmarks` (`docId`)")
        // isBuiltIn is stored as INTEGER, the way Room stores booleans as 0 or 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` TEXT NOT NULL, `module` TEXT NOT NULL, `name` TEXT NOT NULL, `colorToken` TEXT, `isBuiltIn` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The unique index allows the same category name under different modules but not twice
        // within one module. Example: ("maps", "Routes") and ("docs", "Routes") can both exist,
        // while a second ("maps", "Routes") row fails a plain insert with a constraint error.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_categories_module_name` ON `categories` (`module`, `name`)")
        // Many-to-many link between documents and categories. The composite primary key stores
        // each pair at most once. Deleting either the document or the category removes the link
        // row, so links never point at missing rows while foreign keys are enforced.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `document_categories` (`documentId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, PRIMARY KEY(`documentId`, `categoryId`), FOREIGN KEY(`documentId`) REFERENCES `documents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The primary key's own index starts with documentId, which already covers lookups by
        // document. This second index serves lookups and cascade deletes by category.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_categories_categoryId` ON `document_categories` (`categoryId`)")
        // Has no foreign keys. aorTag and md5 are plain indexed columns, so map packages are
        // unaffected by deleting categories or documents.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `map_packages` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `filePath` TEXT NOT NULL, `format` TEXT NOT NULL, `aorTag` TEXT, `sizeBytes` INTEGER NOT NULL, `boundsJson` TEXT, `minZoom` INTEGER, `maxZoom` INTEGER, `importedAt` INTEGER NOT NULL, `lastUsedAt` INTEGER, `md5` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_map_packages_md5` ON `map_packages` (`md5`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_map_packages_aorTag` ON `map_packages` (`aorTag`)")
        // lat and lng are REAL columns, which are SQLite's 8-byte floating point. mgrs is a
        // separate, non-null text column, so both forms of the position are stored side by side
        // rather than one being derived from the other on read.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `waypoints` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `mgrs` TEXT NOT NULL, `notes` TEXT NOT NULL, `aorTag` TEXT, `createdAt` INTEGER NOT NULL, `pinnedToEmergency` INTEGER NOT NULL, `alias` TEXT, `authorCallsign` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_waypoints_aorTag` ON `waypoints` (`aorTag`)")
        // Two foreign keys with different delete rules. Deleting a loadout deletes its shortcuts,
        // which in turn cascades into tool_shortcut_categories. Deleting a category only sets
        // primaryCategoryId to NULL. The referenced tool_loadouts table is created a few
        // statements later, which SQLite accepts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tool_shortcuts` (`id` TEXT NOT NULL, `packageName` TEXT NOT NULL, `customLabel` TEXT NOT NULL, `primaryCategoryId` TEXT, `aorTag` TEXT, `sortOrder` INTEGER NOT NULL, `pinnedToEmergency` INTEGER NOT NULL, `loadoutId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`loadoutId`) REFERENCES `tool_loadouts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`primaryCategoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Supports the cascade from tool_loadouts and queries by loadout without a full table
        // scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tool_shortcuts_loadoutId` ON `tool_shortcuts` (`loadoutId`)")
        // Enforces one shortcut per package within a loadout. SQLite treats NULLs in a unique
        // index as distinct from each other, so rows whose loadoutId is NULL can repeat the same
        // packageName without a conflict.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_tool_shortcuts_loadoutId_packageName` ON `tool_shortcuts` (`loadoutId`, `packageName`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tool_shortcuts_primaryCategoryId` ON `tool_shortcuts` (`primaryCategoryId`)")
        // Link table between shortcuts and categories, built like document_categories: a composite
        // primary key on both ids and a cascade from either side.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tool_shortcut_categories` (`shortcutId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, PRIMARY KEY(`shortcutId`, `categoryId`), FOREIGN KEY(`shortcutId`) REFERENCES `tool_shortcuts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tool_shortcut_categories_categoryId` ON `tool_shortcut_categories` (`categoryId`)")
        // Has no indices besides the primary key. Nothing in the schema limits how many rows have
        // isActive set to 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tool_loadouts` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `profileId` TEXT, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Has no foreign keys. serverProfileId is plain text, so history rows stay in place
        // whatever happens to the rows it names. errorMessage and details are the only nullable
        // columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_history` (`id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `serverProfileId` TEXT NOT NULL, `transport` TEXT NOT NULL, `filesDownloaded` INTEGER NOT NULL, `filesUploaded` INTEGER NOT NULL, `bytesTransferred` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `outcome` TEXT NOT NULL, `errorMessage` TEXT, `details` TEXT, PRIMARY KEY(`id`))")
        // Every text column is NOT NULL, so inserts must supply a value, even an empty string, for
        // each one. syncedAt is the only nullable column, and rows where it is NULL can be picked
        // out with an IS NULL filter.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `assistance_reports` (`id` TEXT NOT NULL, `timestampMs` INTEGER NOT NULL, `fullName` TEXT NOT NULL, `aliases` TEXT NOT NULL, `tribeOrClan` TEXT NOT NULL, `addressOrVillage` TEXT NOT NULL, `phone` TEXT NOT NULL, `nextOfKin` TEXT NOT NULL, `eventDate` TEXT NOT NULL, `location` TEXT NOT NULL, `serviceMemberNameRank` TEXT NOT NULL, `natureOfAid` TEXT NOT NULL, `witnesses` TEXT NOT NULL, `paymentMethod` TEXT NOT NULL, `currency` TEXT NOT NULL, `syncedAt` INTEGER, PRIMARY KEY(`id`))")
        // refId is not a foreign key, so a pin can outlive whatever row it refers to. The kind and
        // profileId indexes serve filtering by those columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `emergency_pins` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `refId` TEXT NOT NULL, `profileId` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_emergency_pins_kind` ON `emergency_pins` (`kind`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_emergency_pins_profileId` ON `emergency_pins` (`profileId`)")
        // Keyed by content hash and category, so a category choice is tied to the md5 value and
        // not to a document row. Only categoryId has a foreign key. Deleting a category removes
        // its entries, while deleting a document leaves the entries for its md5 untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_category_memory` (`md5` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `isPrimary` INTEGER NOT NULL, PRIMARY KEY(`md5`, `categoryId`), FOREIGN KEY(`categoryId`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_content_category_memory_categoryId` ON `content_category_memory` (`categoryId`)")
        // The composite key (md5, sourceUri) lets the same content be recorded from several URIs,
        // one row per source. Writing an existing pair again is a key conflict on that pair.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `content_sources` (`md5` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `treeUri` TEXT NOT NULL, `label` TEXT NOT NULL, `lastSeenAt` INTEGER NOT NULL, PRIMARY KEY(`md5`, `sourceUri`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_content_sources_md5` ON `content_sources` (`md5`)")
        // Parent table of annotations. visible is an INTEGER flag and sortOrder an integer
        // ordering key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `annotation_layers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `visible` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `aorTag` TEXT, `createdAt` INTEGER NOT NULL, `alias` TEXT, `authorCallsign` TEXT, PRIMARY KEY(`id`))")
        // Deleting a layer cascades to all of its annotations. geometryJson is opaque text to
        // SQLite, so the database does not check its shape.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `annotations` (`id` TEXT NOT NULL, `layerId` TEXT NOT NULL, `type` TEXT NOT NULL, `geometryJson` TEXT NOT NULL, `notes` TEXT NOT NULL, `colorToken` TEXT, `icon` TEXT, `aorTag` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`layerId`) REFERENCES `annotation_layers`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_annotations_layerId` ON `annotations` (`layerId`)")
        // startChar and endChar, and the four rect columns, are nullable, so one table can hold
        // text-range highlights and rectangle highlights. The schema does not require either group
        // to be filled. Deleting the document cascades here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `highlights` (`id` TEXT NOT NULL, `docId` TEXT NOT NULL, `kind` TEXT NOT NULL, `itemIndex` INTEGER NOT NULL, `startChar` INTEGER, `endChar` INTEGER, `rectLeft` REAL, `rectTop` REAL, `rectWidth` REAL, `rectHeight` REAL, `snippet` TEXT NOT NULL, `note` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `locatorJson` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`docId`) REFERENCES `documents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_highlights_docId` ON `highlights` (`docId`)")
        // All four text columns make up the primary key, so the same link can be stored only once.
        // Two rows that differ only in createdAt conflict, because createdAt is not part of the
        // key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `module_links` (`moduleId` TEXT NOT NULL, `recordId` TEXT NOT NULL, `kind` TEXT NOT NULL, `hostId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`moduleId`, `recordId`, `kind`, `hostId`))")
        // The primary key index starts with moduleId and so cannot serve queries that start from
        // kind and hostId. This index covers the reverse lookup from a host to the records linked
        // to it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_module_links_kind_hostId` ON `module_links` (`kind`, `hostId`)")
        // The only table with a numeric key. INTEGER PRIMARY KEY makes id the rowid, and
        // AUTOINCREMENT stops SQLite from reusing ids of deleted rows by tracking the highest id
        // in sqlite_sequence.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `module_activity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `moduleId` TEXT NOT NULL, `at` INTEGER NOT NULL, `action` TEXT NOT NULL, `summary` TEXT NOT NULL, `targetApp` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_module_activity_moduleId` ON `module_activity` (`moduleId`)")
        // Room's bookkeeping table. It is created here with the entity tables but is not listed in
        // dropAllTables, the tracker or clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row id 42 holds the identity hash passed to the delegate. INSERT OR REPLACE overwrites
        // an older value, so a file rebuilt after dropAllTables ends up carrying the current hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b70cf718eed65a86d0c37bb8ac6d39fb')")
      }

      // Drops every entity table, which lets Room rebuild the schema from scratch when it falls
      // back to a destructive recreation. Dropping the FTS4 virtual table also removes its shadow
      // tables. room_master_table is kept and overwritten by createAllTables afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `documents`")
        connection.execSQL("DROP TABLE IF EXISTS `document_fts`")
        connection.execSQL("DROP TABLE IF EXISTS `bookmarks`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `document_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `map_packages`")
        connection.execSQL("DROP TABLE IF EXISTS `waypoints`")
        connection.execSQL("DROP TABLE IF EXISTS `tool_shortcuts`")
        connection.execSQL("DROP TABLE IF EXISTS `tool_shortcut_categories`")
        connection.execSQL("DROP TABLE IF EXISTS `tool_loadouts`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_history`")
        connection.execSQL("DROP TABLE IF EXISTS `assistance_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `emergency_pins`")
        connection.execSQL("DROP TABLE IF EXISTS `content_category_memory`")
        connection.execSQL("DROP TABLE IF EXISTS `content_sources`")
        connection.execSQL("DROP TABLE IF EXISTS `annotation_layers`")
        connection.execSQL("DROP TABLE IF EXISTS `annotations`")
        connection.execSQL("DROP TABLE IF EXISTS `highlights`")
        connection.execSQL("DROP TABLE IF EXISTS `module_links`")
        connection.execSQL("DROP TABLE IF EXISTS `module_activity`")
      }

      // Nothing beyond createAllTables is needed when the file is first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs every time the database is opened, after any creation or migration has finished.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the change tracking that tells observers which tables were written. It has to
        // run on the open connection before queries start relying on invalidation.
        internalInitInvalidationTracker(connection)
      }

      // Removes the triggers Room uses to keep FTS tables in sync before any migration runs, so
      // migration SQL can change tables without those triggers getting in the way.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing extra runs after migrations. onValidateSchema is what checks their result.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Called after migrations. For each table in turn it builds the layout the entities expect,
      // reads the actual layout from the file and compares the two. It stops at the first mismatch
      // and returns a failure naming the table and entity with both layouts. Room then refuses to
      // open the database and raises an exception carrying that text.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Column arguments are: name, SQLite type, NOT NULL flag, position in the primary key (0
        // means not part of it), default value as SQL text, and the origin marker.
        val _columnsDocuments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDocuments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("format", TableInfo.Column("format", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("primaryCategoryId", TableInfo.Column("primaryCategoryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("aorTag", TableInfo.Column("aorTag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("lastOpenedAt", TableInfo.Column("lastOpenedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("readingPositionJson", TableInfo.Column("readingPositionJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("md5", TableInfo.Column("md5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("ftsSource", TableInfo.Column("ftsSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Defaults are compared as the SQL text that appears in the table definition. That is why
        // a string default keeps its quotes, as in 'COPIED', while the numeric default for
        // available is just 1.
        _columnsDocuments.put("storageMode", TableInfo.Column("storageMode", "TEXT", true, 0, "'COPIED'", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("available", TableInfo.Column("available", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocuments.put("relativePath", TableInfo.Column("relativePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // ForeignKey arguments are: referenced table, ON DELETE action, ON UPDATE action, local
        // columns, and referenced columns. This entry must match the SET NULL rule in the CREATE
        // TABLE statement.
        val _foreignKeysDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDocuments.add(TableInfo.ForeignKey("categories", "SET NULL", "NO ACTION", listOf("primaryCategoryId"), listOf("id")))
        val _indicesDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are: name, unique flag, column list, and sort order for each column. The
        // names must match the CREATE INDEX statements exactly.
        _indicesDocuments.add(TableInfo.Index("index_documents_md5", false, listOf("md5"), listOf("ASC")))
        _indicesDocuments.add(TableInfo.Index("index_documents_primaryCategoryId", false, listOf("primaryCategoryId"), listOf("ASC")))
        val _infoDocuments: TableInfo = TableInfo("documents", _columnsDocuments, _foreignKeysDocuments, _indicesDocuments)
        // read collects the columns, foreign keys and indices of the table as they exist on disk.
        val _existingDocuments: TableInfo = read(connection, "documents")
        // Any difference fails the check. Example: if a migration from an older version never
        // added relativePath, the columns read from disk lack that key, equals returns false, and
        // the method returns the documents message below.
        if (!_infoDocuments.equals(_existingDocuments)) {
          // The message names the table and its entity class and prints the expected layout
          // followed by the found one, which makes the differing column, key or index easy to see.
          return ValidationResult(false, "documents(com.quamevio.bastion.database.DocumentEntity).\n" + " Expected:\n" + _infoDocuments + "\n" + " Found:\n" + _existingDocuments)
        }
        // For the FTS table only column names are collected. Their types are not compared the way
        // TableInfo compares them.
        val _columnsDocumentFts: MutableSet<String> = mutableSetOf()
        _columnsDocumentFts.add("documentId")
        _columnsDocumentFts.add("title")
        _columnsDocumentFts.add("content")
        // Besides the name and columns, the expected FTS layout keeps the CREATE statement so that
        // the FTS options can be compared with those of the table found on disk.
        val _infoDocumentFts: FtsTableInfo = FtsTableInfo("document_fts", _columnsDocumentFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `document_fts` USING FTS4(`documentId` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL)")
        val _existingDocumentFts: FtsTableInfo = FtsTableInfo.read(connection, "document_fts")
        if (!_infoDocumentFts.equals(_existingDocumentFts)) {
          return ValidationResult(false, "document_fts(com.quamevio.bastion.database.DocumentFtsEntity).\n" + " Expected:\n" + _infoDocumentFts + "\n" + " Found:\n" + _existingDocumentFts)
        }
        val _columnsBookmarks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookmarks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("docId", TableInfo.Column("docId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("positionJson", TableInfo.Column("positionJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBookmarks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBookmarks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysBookmarks.add(TableInfo.ForeignKey("documents", "CASCADE", "NO ACTION", listOf("docId"), listOf("id")))
        val _indicesBookmarks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBookmarks.add(TableInfo.Index("index_bookmarks_docId", false, listOf("docId"), listOf("ASC")))
        val _infoBookmarks: TableInfo = TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks, _indicesBookmarks)
        val _existingBookmarks: TableInfo = read(connection, "bookmarks")
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return ValidationResult(false, "bookmarks(com.quamevio.bastion.database.BookmarkEntity).\n" + " Expected:\n" + _infoBookmarks + "\n" + " Found:\n" + _existingBookmarks)
        }
        // An empty foreign-key set still counts: if the table on disk had gained a foreign key,
        // the comparison would fail.
        val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCategories.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("module", TableInfo.Column("module", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("colorToken", TableInfo.Column("colorToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("isBuiltIn", TableInfo.Column("isBuiltIn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        // Marked unique, matching the unique index in createAllTables. A migration that created
        // this index without UNIQUE would fail here.
        _indicesCategories.add(TableInfo.Index("index_categories_module_name", true, listOf("module", "name"), listOf("ASC", "ASC")))
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          return ValidationResult(false, "categories(com.quamevio.bastion.database.CategoryEntity).\n" + " Expected:\n" + _infoCategories + "\n" + " Found:\n" + _existingCategories)
        }
        val _columnsDocumentCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 encode the composite key's column order, so a table keyed (categoryId,
        // documentId) would not match.
        _columnsDocumentCategories.put("documentId", TableInfo.Column("documentId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDocumentCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDocumentCategories.add(TableInfo.ForeignKey("documents", "CASCADE", "NO ACTION", listOf("documentId"), listOf("id")))
        _foreignKeysDocumentCategories.add(TableInfo.ForeignKey("categories", "CASCADE", "NO ACTION", listOf("categoryId"), listOf("id")))
        val _indicesDocumentCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDocumentCategories.add(TableInfo.Index("index_document_categories_categoryId", false, listOf("categoryId"), listOf("ASC")))
        val _infoDocumentCategories: TableInfo = TableInfo("document_categories", _columnsDocumentCategories, _foreignKeysDocumentCategories, _indicesDocumentCategories)
        val _existingDocumentCategories: TableInfo = read(connection, "document_categories")
        if (!_infoDocumentCategories.equals(_existingDocumentCategories)) {
          return ValidationResult(false, "document_categories(com.quamevio.bastion.database.DocumentCategoryEntity).\n" + " Expected:\n" + _infoDocumentCategories + "\n" + " Found:\n" + _existingDocumentCategories)
        }
        val _columnsMapPackages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMapPackages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("format", TableInfo.Column("format", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("aorTag", TableInfo.Column("aorTag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("boundsJson", TableInfo.Column("boundsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("minZoom", TableInfo.Column("minZoom", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("maxZoom", TableInfo.Column("maxZoom", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMapPackages.put("md5", TableInfo.Column("md5", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMapPackages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMapPackages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMapPackages.add(TableInfo.Index("index_map_packages_md5", false, listOf("md5"), listOf("ASC")))
        _indicesMapPackages.add(TableInfo.Index("index_map_packages_aorTag", false, listOf("aorTag"), listOf("ASC")))
        val _infoMapPackages: TableInfo = TableInfo("map_packages", _columnsMapPackages, _foreignKeysMapPackages, _indicesMapPackages)
        val _existingMapPackages: TableInfo = read(connection, "map_packages")
        if (!_infoMapPackages.equals(_existingMapPackages)) {
          return ValidationResult(false, "map_packages(com.quamevio.bastion.database.MapPackageEntity).\n" + " Expected:\n" + _infoMapPackages + "\n" + " Found:\n" + _existingMapPackages)
        }
        val _columnsWaypoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWaypoints.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("mgrs", TableInfo.Column("mgrs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("aorTag", TableInfo.Column("aorTag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("pinnedToEmergency", TableInfo.Column("pinnedToEmergency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("alias", TableInfo.Column("alias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWaypoints.put("authorCallsign", TableInfo.Column("authorCallsign", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWaypoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWaypoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWaypoints.add(TableInfo.Index("index_waypoints_aorTag", false, listOf("aorTag"), listOf("ASC")))
        val _infoWaypoints: TableInfo = TableInfo("waypoints", _columnsWaypoints, _foreignKeysWaypoints, _indicesWaypoints)
        val _existingWaypoints: TableInfo = read(connection, "waypoints")
        if (!_infoWaypoints.equals(_existingWaypoints)) {
          return ValidationResult(false, "waypoints(com.quamevio.bastion.database.WaypointEntity).\n" + " Expected:\n" + _infoWaypoints + "\n" + " Found:\n" + _existingWaypoints)
        }
        val _columnsToolShortcuts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsToolShortcuts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolShortcuts.put("packageName", TableInfo.Column("packageName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolShortcuts.put("customLabel", TableInfo.Column("customLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolShortcuts.put("primaryCategoryId", TableInfo.Column("primaryCategoryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolShortcuts.put("aorTag", TableInfo.Column("aorTag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolShortcuts.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolShortcuts.put("pinnedToEmergency", TableInfo.Column("pinnedToEmergency", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolShortcuts.put("loadoutId", TableInfo.Column("loadoutId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysToolShortcuts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The cascade rule from loadouts is declared here too. A migration that recreates
        // tool_shortcuts without ON DELETE CASCADE fails validation.
        _foreignKeysToolShortcuts.add(TableInfo.ForeignKey("tool_loadouts", "CASCADE", "NO ACTION", listOf("loadoutId"), listOf("id")))
        _foreignKeysToolShortcuts.add(TableInfo.ForeignKey("categories", "SET NULL", "NO ACTION", listOf("primaryCategoryId"), listOf("id")))
        val _indicesToolShortcuts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesToolShortcuts.add(TableInfo.Index("index_tool_shortcuts_loadoutId", false, listOf("loadoutId"), listOf("ASC")))
        // Both the plain loadoutId index and the unique composite index are expected, so a
        // migration has to create both of them.
        _indicesToolShortcuts.add(TableInfo.Index("index_tool_shortcuts_loadoutId_packageName", true, listOf("loadoutId", "packageName"), listOf("ASC", "ASC")))
        _indicesToolShortcuts.add(TableInfo.Index("index_tool_shortcuts_primaryCategoryId", false, listOf("primaryCategoryId"), listOf("ASC")))
        val _infoToolShortcuts: TableInfo = TableInfo("tool_shortcuts", _columnsToolShortcuts, _foreignKeysToolShortcuts, _indicesToolShortcuts)
        val _existingToolShortcuts: TableInfo = read(connection, "tool_shortcuts")
        if (!_infoToolShortcuts.equals(_existingToolShortcuts)) {
          return ValidationResult(false, "tool_shortcuts(com.quamevio.bastion.database.ToolShortcutEntity).\n" + " Expected:\n" + _infoToolShortcuts + "\n" + " Found:\n" + _existingToolShortcuts)
        }
        val _columnsToolShortcutCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsToolShortcutCategories.put("shortcutId", TableInfo.Column("shortcutId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolShortcutCategories.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysToolShortcutCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysToolShortcutCategories.add(TableInfo.ForeignKey("tool_shortcuts", "CASCADE", "NO ACTION", listOf("shortcutId"), listOf("id")))
        _foreignKeysToolShortcutCategories.add(TableInfo.ForeignKey("categories", "CASCADE", "NO ACTION", listOf("categoryId"), listOf("id")))
        val _indicesToolShortcutCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesToolShortcutCategories.add(TableInfo.Index("index_tool_shortcut_categories_categoryId", false, listOf("categoryId"), listOf("ASC")))
        val _infoToolShortcutCategories: TableInfo = TableInfo("tool_shortcut_categories", _columnsToolShortcutCategories, _foreignKeysToolShortcutCategories, _indicesToolShortcutCategories)
        val _existingToolShortcutCategories: TableInfo = read(connection, "tool_shortcut_categories")
        if (!_infoToolShortcutCategories.equals(_existingToolShortcutCategories)) {
          return ValidationResult(false, "tool_shortcut_categories(com.quamevio.bastion.database.ToolShortcutCategoryEntity).\n" + " Expected:\n" + _infoToolShortcutCategories + "\n" + " Found:\n" + _existingToolShortcutCategories)
        }
        val _columnsToolLoadouts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsToolLoadouts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolLoadouts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolLoadouts.put("profileId", TableInfo.Column("profileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsToolLoadouts.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysToolLoadouts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesToolLoadouts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoToolLoadouts: TableInfo = TableInfo("tool_loadouts", _columnsToolLoadouts, _foreignKeysToolLoadouts, _indicesToolLoadouts)
        val _existingToolLoadouts: TableInfo = read(connection, "tool_loadouts")
        if (!_infoToolLoadouts.equals(_existingToolLoadouts)) {
          return ValidationResult(false, "tool_loadouts(com.quamevio.bastion.database.ToolLoadoutEntity).\n" + " Expected:\n" + _infoToolLoadouts + "\n" + " Found:\n" + _existingToolLoadouts)
        }
        val _columnsSyncHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncHistory.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("serverProfileId", TableInfo.Column("serverProfileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("transport", TableInfo.Column("transport", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("filesDownloaded", TableInfo.Column("filesDownloaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("filesUploaded", TableInfo.Column("filesUploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("bytesTransferred", TableInfo.Column("bytesTransferred", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyncHistory.put("details", TableInfo.Column("details", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyncHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncHistory: TableInfo = TableInfo("sync_history", _columnsSyncHistory, _foreignKeysSyncHistory, _indicesSyncHistory)
        val _existingSyncHistory: TableInfo = read(connection, "sync_history")
        if (!_infoSyncHistory.equals(_existingSyncHistory)) {
          return ValidationResult(false, "sync_history(com.quamevio.bastion.database.SyncHistoryEntity).\n" + " Expected:\n" + _infoSyncHistory + "\n" + " Found:\n" + _existingSyncHistory)
        }
        val _columnsAssistanceReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAssistanceReports.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("timestampMs", TableInfo.Column("timestampMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("fullName", TableInfo.Column("fullName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("aliases", TableInfo.Column("aliases", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("tribeOrClan", TableInfo.Column("tribeOrClan", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("addressOrVillage", TableInfo.Column("addressOrVillage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("nextOfKin", TableInfo.Column("nextOfKin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("eventDate", TableInfo.Column("eventDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("location", TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("serviceMemberNameRank", TableInfo.Column("serviceMemberNameRank", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("natureOfAid", TableInfo.Column("natureOfAid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("witnesses", TableInfo.Column("witnesses", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssistanceReports.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAssistanceReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAssistanceReports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAssistanceReports: TableInfo = TableInfo("assistance_reports", _columnsAssistanceReports, _foreignKeysAssistanceReports, _indicesAssistanceReports)
        val _existingAssistanceReports: TableInfo = read(connection, "assistance_reports")
        if (!_infoAssistanceReports.equals(_existingAssistanceReports)) {
          return ValidationResult(false, "assistance_reports(com.quamevio.bastion.database.AssistanceReportEntity).\n" + " Expected:\n" + _infoAssistanceReports + "\n" + " Found:\n" + _existingAssistanceReports)
        }
        val _columnsEmergencyPins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEmergencyPins.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyPins.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyPins.put("refId", TableInfo.Column("refId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyPins.put("profileId", TableInfo.Column("profileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEmergencyPins.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEmergencyPins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEmergencyPins: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEmergencyPins.add(TableInfo.Index("index_emergency_pins_kind", false, listOf("kind"), listOf("ASC")))
        _indicesEmergencyPins.add(TableInfo.Index("index_emergency_pins_profileId", false, listOf("profileId"), listOf("ASC")))
        val _infoEmergencyPins: TableInfo = TableInfo("emergency_pins", _columnsEmergencyPins, _foreignKeysEmergencyPins, _indicesEmergencyPins)
        val _existingEmergencyPins: TableInfo = read(connection, "emergency_pins")
        if (!_infoEmergencyPins.equals(_existingEmergencyPins)) {
          return ValidationResult(false, "emergency_pins(com.quamevio.bastion.database.EmergencyPinEntity).\n" + " Expected:\n" + _infoEmergencyPins + "\n" + " Found:\n" + _existingEmergencyPins)
        }
        val _columnsContentCategoryMemory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // md5 and categoryId are primary key positions 1 and 2, and isPrimary sits outside the
        // key. A table keyed on md5 alone would fail.
        _columnsContentCategoryMemory.put("md5", TableInfo.Column("md5", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCategoryMemory.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentCategoryMemory.put("isPrimary", TableInfo.Column("isPrimary", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContentCategoryMemory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysContentCategoryMemory.add(TableInfo.ForeignKey("categories", "CASCADE", "NO ACTION", listOf("categoryId"), listOf("id")))
        val _indicesContentCategoryMemory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesContentCategoryMemory.add(TableInfo.Index("index_content_category_memory_categoryId", false, listOf("categoryId"), listOf("ASC")))
        val _infoContentCategoryMemory: TableInfo = TableInfo("content_category_memory", _columnsContentCategoryMemory, _foreignKeysContentCategoryMemory, _indicesContentCategoryMemory)
        val _existingContentCategoryMemory: TableInfo = read(connection, "content_category_memory")
        if (!_infoContentCategoryMemory.equals(_existingContentCategoryMemory)) {
          return ValidationResult(false, "content_category_memory(com.quamevio.bastion.database.ContentCategoryMemoryEntity).\n" + " Expected:\n" + _infoContentCategoryMemory + "\n" + " Found:\n" + _existingContentCategoryMemory)
        }
        val _columnsContentSources: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContentSources.put("md5", TableInfo.Column("md5", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // As with the table definition, the key runs (md5, sourceUri) in that order.
        _columnsContentSources.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentSources.put("treeUri", TableInfo.Column("treeUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentSources.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContentSources.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysContentSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContentSources: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesContentSources.add(TableInfo.Index("index_content_sources_md5", false, listOf("md5"), listOf("ASC")))
        val _infoContentSources: TableInfo = TableInfo("content_sources", _columnsContentSources, _foreignKeysContentSources, _indicesContentSources)
        val _existingContentSources: TableInfo = read(connection, "content_sources")
        if (!_infoContentSources.equals(_existingContentSources)) {
          return ValidationResult(false, "content_sources(com.quamevio.bastion.database.ContentSourceEntity).\n" + " Expected:\n" + _infoContentSources + "\n" + " Found:\n" + _existingContentSources)
        }
        val _columnsAnnotationLayers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnnotationLayers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationLayers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationLayers.put("visible", TableInfo.Column("visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationLayers.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationLayers.put("aorTag", TableInfo.Column("aorTag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationLayers.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationLayers.put("alias", TableInfo.Column("alias", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotationLayers.put("authorCallsign", TableInfo.Column("authorCallsign", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnnotationLayers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnnotationLayers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnnotationLayers: TableInfo = TableInfo("annotation_layers", _columnsAnnotationLayers, _foreignKeysAnnotationLayers, _indicesAnnotationLayers)
        val _existingAnnotationLayers: TableInfo = read(connection, "annotation_layers")
        if (!_infoAnnotationLayers.equals(_existingAnnotationLayers)) {
          return ValidationResult(false, "annotation_layers(com.quamevio.bastion.database.AnnotationLayerEntity).\n" + " Expected:\n" + _infoAnnotationLayers + "\n" + " Found:\n" + _existingAnnotationLayers)
        }
        val _columnsAnnotations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnnotations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("layerId", TableInfo.Column("layerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("geometryJson", TableInfo.Column("geometryJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("colorToken", TableInfo.Column("colorToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("icon", TableInfo.Column("icon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("aorTag", TableInfo.Column("aorTag", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnnotations.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnnotations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysAnnotations.add(TableInfo.ForeignKey("annotation_layers", "CASCADE", "NO ACTION", listOf("layerId"), listOf("id")))
        val _indicesAnnotations: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnnotations.add(TableInfo.Index("index_annotations_layerId", false, listOf("layerId"), listOf("ASC")))
        val _infoAnnotations: TableInfo = TableInfo("annotations", _columnsAnnotations, _foreignKeysAnnotations, _indicesAnnotations)
        val _existingAnnotations: TableInfo = read(connection, "annotations")
        if (!_infoAnnotations.equals(_existingAnnotations)) {
          return ValidationResult(false, "annotations(com.quamevio.bastion.database.AnnotationEntity).\n" + " Expected:\n" + _infoAnnotations + "\n" + " Found:\n" + _existingAnnotations)
        }
        val _columnsHighlights: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHighlights.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("docId", TableInfo.Column("docId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("itemIndex", TableInfo.Column("itemIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("startChar", TableInfo.Column("startChar", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("endChar", TableInfo.Column("endChar", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("rectLeft", TableInfo.Column("rectLeft", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("rectTop", TableInfo.Column("rectTop", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("rectWidth", TableInfo.Column("rectWidth", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("rectHeight", TableInfo.Column("rectHeight", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("snippet", TableInfo.Column("snippet", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHighlights.put("locatorJson", TableInfo.Column("locatorJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHighlights: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysHighlights.add(TableInfo.ForeignKey("documents", "CASCADE", "NO ACTION", listOf("docId"), listOf("id")))
        val _indicesHighlights: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesHighlights.add(TableInfo.Index("index_highlights_docId", false, listOf("docId"), listOf("ASC")))
        val _infoHighlights: TableInfo = TableInfo("highlights", _columnsHighlights, _foreignKeysHighlights, _indicesHighlights)
        val _existingHighlights: TableInfo = read(connection, "highlights")
        if (!_infoHighlights.equals(_existingHighlights)) {
          return ValidationResult(false, "highlights(com.quamevio.bastion.database.HighlightEntity).\n" + " Expected:\n" + _infoHighlights + "\n" + " Found:\n" + _existingHighlights)
        }
        val _columnsModuleLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsModuleLinks.put("moduleId", TableInfo.Column("moduleId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModuleLinks.put("recordId", TableInfo.Column("recordId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        // module_links needs positions 1 through 4, one for each of its key columns.
        _columnsModuleLinks.put("kind", TableInfo.Column("kind", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModuleLinks.put("hostId", TableInfo.Column("hostId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModuleLinks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModuleLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesModuleLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesModuleLinks.add(TableInfo.Index("index_module_links_kind_hostId", false, listOf("kind", "hostId"), listOf("ASC", "ASC")))
        val _infoModuleLinks: TableInfo = TableInfo("module_links", _columnsModuleLinks, _foreignKeysModuleLinks, _indicesModuleLinks)
        val _existingModuleLinks: TableInfo = read(connection, "module_links")
        if (!_infoModuleLinks.equals(_existingModuleLinks)) {
          return ValidationResult(false, "module_links(com.quamevio.bastion.database.ModuleLinkEntity).\n" + " Expected:\n" + _infoModuleLinks + "\n" + " Found:\n" + _existingModuleLinks)
        }
        val _columnsModuleActivity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The expected entry is just an INTEGER primary key. AUTOINCREMENT does not appear in the
        // column metadata compared here.
        _columnsModuleActivity.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModuleActivity.put("moduleId", TableInfo.Column("moduleId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModuleActivity.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModuleActivity.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModuleActivity.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModuleActivity.put("targetApp", TableInfo.Column("targetApp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModuleActivity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesModuleActivity: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesModuleActivity.add(TableInfo.Index("index_module_activity_moduleId", false, listOf("moduleId"), listOf("ASC")))
        val _infoModuleActivity: TableInfo = TableInfo("module_activity", _columnsModuleActivity, _foreignKeysModuleActivity, _indicesModuleActivity)
        val _existingModuleActivity: TableInfo = read(connection, "module_activity")
        if (!_infoModuleActivity.equals(_existingModuleActivity)) {
          return ValidationResult(false, "module_activity(com.quamevio.bastion.database.ModuleActivityEntity).\n" + " Expected:\n" + _infoModuleActivity + "\n" + " Found:\n" + _existingModuleActivity)
        }
        // Reached only if all twenty tables matched. A null message means the schema is accepted.
        return ValidationResult(true, null)
      }
    }
    // Room keeps this delegate and calls the hooks above in the order the open process needs.
    return _openDelegate
  }

  /**
   * Builds the tracker that turns writes into table-change notifications for observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // SQLite cannot attach triggers to a virtual table, so writes to document_fts are detected on
    // its FTS4 content shadow table, document_fts_content, and reported under the name
    // document_fts.
    _shadowTablesMap.put("document_fts", "document_fts_content")
    // No database views are declared, so no view has to be mapped onto the tables it reads.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Lists every tracked table. A table left out here would change without notifying observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "documents", "document_fts", "bookmarks", "categories", "document_categories", "map_packages", "waypoints", "tool_shortcuts", "tool_shortcut_categories", "tool_loadouts", "sync_history", "assistance_reports", "emergency_pins", "content_category_memory", "content_sources", "annotation_layers", "annotations", "highlights", "module_links", "module_activity")
  }

  /**
   * Deletes the rows of all twenty tables but keeps the tables themselves and room_master_table.
   */
  public override fun clearAllTables() {
    // true tells Room that the schema has foreign keys, so foreign-key checks are relaxed while
    // the tables are emptied. This lets parent tables such as documents be cleared before their
    // child tables without constraint errors.
    super.performClear(true, "documents", "document_fts", "bookmarks", "categories", "document_categories", "map_packages", "waypoints", "tool_shortcuts", "tool_shortcut_categories", "tool_loadouts", "sync_history", "assistance_reports", "emergency_pins", "content_category_memory", "content_sources", "annotation_layers", "annotations", "highlights", "module_links", "module_activity")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation declares. Room uses
   * the map to check, at build time, that every converter class a DAO needs has been supplied to
   * the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DocumentDao::class, DocumentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BookmarkDao::class, BookmarkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CategoryDao::class, CategoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CategoryCleanupDao::class, CategoryCleanupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MapPackageDao::class, MapPackageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WaypointDao::class, WaypointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ToolShortcutDao::class, ToolShortcutDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ToolLoadoutDao::class, ToolLoadoutDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncHistoryDao::class, SyncHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AssistanceReportDao::class, AssistanceReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EmergencyPinDao::class, EmergencyPinDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContentCategoryMemoryDao::class, ContentCategoryMemoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContentSourceDao::class, ContentSourceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnnotationLayerDao::class, AnnotationLayerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AnnotationDao::class, AnnotationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HighlightDao::class, HighlightDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ModuleLinkDao::class, ModuleLinkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ModuleActivityDao::class, ModuleActivityDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no migration path comes from this class. Upgrading a file from a
   * lower version relies on Migration objects or fallback settings given when the database is
   * built.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns its lazily created DAO. The first call builds it and later calls return
   * the same instance.
   */
  public override fun documentDao(): DocumentDao = _documentDao.value

  public override fun bookmarkDao(): BookmarkDao = _bookmarkDao.value

  public override fun categoryDao(): CategoryDao = _categoryDao.value

  public override fun categoryCleanupDao(): CategoryCleanupDao = _categoryCleanupDao.value

  public override fun mapPackageDao(): MapPackageDao = _mapPackageDao.value

  public override fun waypointDao(): WaypointDao = _waypointDao.value

  public override fun toolShortcutDao(): ToolShortcutDao = _toolShortcutDao.value

  public override fun toolLoadoutDao(): ToolLoadoutDao = _toolLoadoutDao.value

  public override fun syncHistoryDao(): SyncHistoryDao = _syncHistoryDao.value

  public override fun assistanceReportDao(): AssistanceReportDao = _assistanceReportDao.value

  public override fun emergencyPinDao(): EmergencyPinDao = _emergencyPinDao.value

  public override fun contentCategoryMemoryDao(): ContentCategoryMemoryDao = _contentCategoryMemoryDao.value

  public override fun contentSourceDao(): ContentSourceDao = _contentSourceDao.value

  public override fun annotationLayerDao(): AnnotationLayerDao = _annotationLayerDao.value

  public override fun annotationDao(): AnnotationDao = _annotationDao.value

  public override fun highlightDao(): HighlightDao = _highlightDao.value

  public override fun moduleLinkDao(): ModuleLinkDao = _moduleLinkDao.value

  /**
   * Last accessor. The eighteen accessors line up with the eighteen lazy fields at the top of the
   * class, and a new DAO needs both a field and an accessor.
   */
  public override fun moduleActivityDao(): ModuleActivityDao = _moduleActivityDao.value
}
