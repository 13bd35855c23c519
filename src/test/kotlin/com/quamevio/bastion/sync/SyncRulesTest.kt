/*
 * Feeds literal inputs to the decision code the sync jobs rest on and asserts exact results, so
 * each expected value is a worked example of a rule. The rules covered are SyncIndex comparison
 * and round-trips, RemoteScopePlanner paths from an EnterpriseIdentity, ChunkRules sizing and
 * resume choices, hosting and setup-code parsing, log encoding and the auto-sync window.
 * ChunkedUploader runs against FakeApi, whose single offset is reset by start and advanced by
 * putChunk. Its sent list therefore shows exactly which offsets the uploader chose.
 */
package com.quamevio.bastion.sync

import com.quamevio.bastion.core.enterprise.EnterpriseIdentity
import com.quamevio.bastion.core.enterprise.EnterpriseRole
import com.quamevio.bastion.core.enterprise.TeamGrant
import com.quamevio.bastion.sync.autosync.AutoSyncConfig
import com.quamevio.bastion.sync.model.SourceKind
import com.quamevio.bastion.sync.model.SyncHistoryEntry
import com.quamevio.bastion.sync.model.SyncLogItem
import com.quamevio.bastion.sync.model.SyncOutcome
import com.quamevio.bastion.sync.model.Transport
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the sync jobs rest on: what transfers, where it goes, how uploads size and resume. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun theIndexDecidesWhatTransfersAndKeepsUnknownKeys() {
        val remote = SyncIndex.parse("""{"v":1,"entries":{"a.txt":{"md5":"m1","size":3,"by":{"callsign":"Raven"},"note":"x"}}}""")
        // The remote index holds a.txt with md5 m1: the same md5 means no transfer, a different or
        // absent local md5 means transfer, and here b.txt, which the index lacks, given no md5, is
        // not transferred.
        assertFalse(SyncIndex.shouldTransfer("a.txt", "m1", remote, sizeMtimeFallback = true))
        assertTrue(SyncIndex.shouldTransfer("a.txt", "m0", remote, sizeMtimeFallback = false))
        assertTrue(SyncIndex.shouldTransfer("a.txt", null, remote, sizeMtimeFallback = false))
        assertFalse(SyncIndex.shouldTransfer("b.txt", null, remote, sizeMtimeFallback = false))
        val again = SyncIndex.parse(SyncIndex.serialize("library", remote))
        // The round-trip must give an equal map, and the unknown "note" key must survive in
        // extraJson.
        assertEquals(remote, again)
        assertEquals("x", JSONObject(again.getValue("a.txt").extraJson!!).getString("note"))
        // withMissing adds an entry for a file the index lacks, with the md5 taken from the
        // Triple's third element.
        assertEquals("m9", SyncIndex.withMissing("maps", remote, mapOf("b.mbtiles" to Triple(5L, 0L, "m9")))["b.mbtiles"]?.md5)
        assertNull(SyncIndex.parseOrNull("{not json"))
    }

    @Test fun scopesFollowTheIdentity() {
        assertEquals(listOf("/"), RemoteScopePlanner.readScopes("/", null))
        // With no identity, only the root is read; joining adds its gold folder.
        assertEquals(listOf("/unit", "/unit/gold"), RemoteScopePlanner.readScopes("/unit", null, joining = true))
        val id = EnterpriseIdentity("dev-1", "Raven", "alpha", EnterpriseRole.TEAM_MEMBER,
            grants = listOf(TeamGrant("alpha", EnterpriseRole.TEAM_MEMBER), TeamGrant(" bravo ", EnterpriseRole.TEAM_ADMIN)))
        // One _team folder per grant follows gold, and the grant " bravo " is trimmed before it is
        // used in a path.
        assertEquals(listOf("/unit/gold", "/unit/shared/alpha/_team", "/unit/shared/bravo/_team"), RemoteScopePlanner.readScopes("/unit", id))
        assertEquals("/unit/shared/alpha/dev-1", RemoteScopePlanner.writeRoot(RemoteScopePlanner.PublishTarget.PEER, "/unit", id))
        assertEquals("/shared/_unit", RemoteScopePlanner.writeRoot(RemoteScopePlanner.PublishTarget.UNIT, "/", id))
        assertEquals("lane-7", RemoteScopePlanner.laneAnchor(" lane-7 ", "dev-1"))
    }

    @Test fun chunkSizesAndTheResumeDecision() {
        // An 8 MiB file starts with a 1 MiB chunk, while a 64 KiB file's first chunk is the whole
        // file.
        assertEquals(1L shl 20, ChunkRules.firstChunkSize(0, 8L shl 20))
        assertEquals(64L shl 10, ChunkRules.firstChunkSize(0, 64L shl 10))
        // From 1 MiB, a chunk that did not land halves to 512 KiB; a landed one doubles to 2 MiB
        // with 1,000 as the second argument and stays at 1 MiB with 15,000.
        assertEquals(512L shl 10, ChunkRules.nextChunkSize(1L shl 20, 0, landed = false, max = 8L shl 20))
        assertEquals(2L shl 20, ChunkRules.nextChunkSize(1L shl 20, 1_000, landed = true, max = 8L shl 20))
        assertEquals(1L shl 20, ChunkRules.nextChunkSize(1L shl 20, 15_000, landed = true, max = 8L shl 20))
        val kept = ResumeState("k", "u1", "/t", 10, "ABC", 4, 4, expires = 100)
        // No kept state gives Fresh; a matching size with an md5 that differs only in case gives
        // Check, so the md5 comparison ignores case; size 11, or time 100 reaching expires, gives
        // StartOver with the old id.
        assertEquals(ChunkRules.Resume.Fresh, ChunkRules.resume(null, 10, "abc", 50))
        assertEquals(ChunkRules.Resume.Check("u1"), ChunkRules.resume(kept, 10, "abc", 50))
        assertEquals(ChunkRules.Resume.StartOver("u1"), ChunkRules.resume(kept, 11, "abc", 50))
        assertEquals(ChunkRules.Resume.StartOver("u1"), ChunkRules.resume(kept, 10, "abc", 100))
        // Status (4, 9, 0) for a 10-byte file gives no offset to resume at.
        assertNull(ChunkRules.resumeAt(ChunkedUploadApi.Status(4, 9, 0), 10))
        // Chunks are used only when the server lists "chunked-upload"; a 101 MiB upload that is
        // cut off, to a server without chunks, is read as too large.
        assertTrue(ChunkRules.useChunks(setOf("chunked-upload"), 64L shl 10, 200L shl 10))
        assertFalse(ChunkRules.useChunks(emptySet(), 64L shl 10, 200L shl 10))
        assertTrue(ChunkRules.cutOffMeansTooLarge(101L shl 20, serverTakesChunks = false))
    }

    /** A server that keeps the bytes it took; [lose] forgets the session once. */
    private class FakeApi(var lose: Boolean = false) : ChunkedUploadApi {
        /**
         * offset is what the server holds, starts counts sessions and sent records each accepted
         * chunk's offset.
         */
        var offset = 0L; var starts = 0; val sent = mutableListOf<Long>()
        /**
         * Each session gets a new id (s1, s2, …) and begins empty.
         */
        override fun start(target: String, length: Long, md5: String) = ChunkedUploadApi.Started("s${++starts}", 4, 0, Long.MAX_VALUE).also { offset = 0 }
        override fun status(id: String) = ChunkedUploadApi.Status(offset, 10, Long.MAX_VALUE)
        override fun putChunk(id: String, offset: Long, file: File, length: Long, sent: (Long) -> Unit): ChunkedUploadApi.ChunkAnswer {
            // Only the first chunk after construction is lost, answered Gone, and it is not
            // recorded in sent.
            if (lose) { lose = false; return ChunkedUploadApi.ChunkAnswer.Gone }
            this.sent += offset; this.offset = offset + length
            return ChunkedUploadApi.ChunkAnswer.Ok(this.offset, Long.MAX_VALUE)
        }
        override fun complete(id: String) = ChunkedUploadApi.Completion.Done
        override fun abort(id: String) = Unit
    }

    @Test fun aKeptUploadResumesAtTheServersOffsetAndALostOneStartsOver() = runBlocking {
        val file = tmp.newFile().apply { writeBytes(ByteArray(10) { it.toByte() }) }
        val store = ResumeStore(null)
        val api = FakeApi().apply { offset = 8 }
        // The server already holds 8 of the 10 bytes and the store has session s0 at offset 8, so
        // only the chunk at 8 is sent, and the saved state is cleared once the upload is done.
        store.save(ResumeState("k", "s0", "/t", 10, "md5", 8, 4, Long.MAX_VALUE, 4))
        ChunkedUploader(api, store, retryDelaysMs = emptyList()).upload(file, "/t", "md5", "k") { _, _ -> }
        assertEquals(listOf(8L), api.sent)
        assertNull(store.load("k"))

        val lost = FakeApi(lose = true)
        // The store is now empty, so the upload starts fresh; Gone forces a second session, which
        // sends 0, 4 and 8; with no retry delays nothing waits.
        ChunkedUploader(lost, store, retryDelaysMs = emptyList()).upload(file, "/t", "md5", "k") { _, _ -> }
        assertEquals(2, lost.starts)
        assertEquals(listOf(0L, 4L, 8L), lost.sent)
    }

    @Test fun hostingAnswersAndSetupCodesAreRead() {
        val ended = HostingEndedException.fromBody("""{"error":"hosting_ended","readOnlyUntil":"2031-02-01"}""")!!
        // An error other than hosting_ended gives no exception, and an unknown hosting state gives
        // no notice.
        assertEquals("Hosting for this unit has ended. Devices can't sync; the unit's files can still be downloaded on the website until 2031-02-01.", HostingNotice.of(ended).line())
        assertNull(HostingEndedException.fromBody("""{"error":"quota"}"""))
        assertNull(HostingNotice.parse(JSONObject("""{"hosting":{"state":"odd"}}""")))

        val lib = ServerSetupCode.parse("""{"v":1,"kind":"bastion-library","host":"h","user":"u","token":"t"}""")!!
        // When absent from the code, a library's transport, port and path default to HTTPS, 443
        // and /api/v1/library.
        assertEquals(listOf(SourceKind.LIBRARY, Transport.HTTPS, 443, "/api/v1/library"), listOf(lib.sourceKind, lib.transport, lib.port, lib.remotePath))
        // Version 2 and an unknown transport are both refused with null.
        assertNull(ServerSetupCode.parse("""{"v":2,"kind":"bastion-server","host":"h","user":"u","token":"t"}"""))
        assertNull(ServerSetupCode.parse("""{"v":1,"kind":"bastion-server","host":"h","user":"u","token":"t","transport":"gopher"}"""))
    }

    @Test fun aRunsItemsSurviveStorageAndTheWindowWrapsMidnight() {
        val run = SyncHistoryEntry(serverId = "s", transport = Transport.SFTP, filesDownloaded = 1, filesUploaded = 0,
            bytesTransferred = 3, durationMs = 1, outcome = SyncOutcome.PARTIAL, errorMessage = null, label = "Recall sent",
            items = listOf(SyncLogItem(SyncLogItem.Action.PULLED, "book", "a.txt", "gold/library")), skipped = 2)
        // flat is the stored row without label, items or skipped; decode rebuilds them from the
        // encoded text, and unreadable text leaves the flat row as it is.
        val flat = run.copy(label = null, items = emptyList(), skipped = 0)
        assertEquals(run, SyncLogCodec.decode(flat, SyncLogCodec.encode(run)!!))
        assertEquals(flat, SyncLogCodec.decode(flat, "garbage"))
        // A window from 22:00 to 06:00 wraps midnight: 00:30 is inside, 06:00 is outside, and
        // equal start and end give an empty window.
        assertTrue(AutoSyncConfig.inWindow(30, 22 * 60, 6 * 60))
        assertFalse(AutoSyncConfig.inWindow(6 * 60, 22 * 60, 6 * 60))
        assertFalse(AutoSyncConfig.inWindow(100, 100, 100))
    }
}
