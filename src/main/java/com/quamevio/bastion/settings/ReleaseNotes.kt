/*
 * Holds the app's version history as fixed data in code. A single object exposes one read-only
 * list of release entries. Each entry is built from a version string, a short title and a list of
 * bullet sentences. Entries run from the newest version down to the oldest. Nothing here sorts,
 * filters or looks them up, so whoever reads the list gets them in source order. The data is built
 * once and never changes afterwards.
 */
package com.quamevio.bastion.settings

/**
 * As a Kotlin object this is a single shared instance. Its property is initialized once, by the
 * JVM's class initialization, the first time the object is accessed. Every caller then sees the
 * same list, and there is no way to add to it or replace it at run time.
 */
object ReleaseNotes {

    /**
     * Each ReleaseNote takes three positional arguments: version, title, then bullets. Swapping
     * the first two strings would still compile. Order is by hand, newest first, so a new release
     * goes at the top. The versions are plain strings, so sorting them as text would put "0.9.0"
     * after "0.20.8" because '9' is greater than '2'. Inner quotes in bullets need the \" escape,
     * while curly quotes, arrows and ✕ are ordinary characters. The trailing comma after the last
     * entry is allowed by Kotlin.
     */
    val entries: List<ReleaseNote> = listOf(
        ReleaseNote(
            "1.2.3", "Help you can find your way in, and a current PDF engine",
            listOf(
                "The Field SOP and Server & Sync Setup (Settings → Help) have Contents above the page and links between their sections, with Back to where you were; the quick reference is at the top of the SOP.",
                "Find on a help page, read it aloud in the tablet's offline voice, and make its text larger or smaller (the same setting as the book reader's). Help stays out of your Library.",
                "Server & Sync Setup is easier to read on a phone: its folder layouts sit in their own panels, and it says that BASTION syncs with a BASTION server or your own SFTP server.",
                "BASTION's PDF engine is updated to the newest PDFium (chromium/8193), with its latest fixes. PDFs open, draw, search and read aloud as before."
            )
        ),
        ReleaseNote(
            "1.2.2", "A QR from a picture, new tours, steady syncs",
            listOf(
                "Add Server has Import from QR code: Scan with camera and From a picture, side by side. On a phone showing the server's page, take a screenshot and choose it — the form fills as a camera scan fills it. The picture holds the server's password, so delete it from your gallery once the server is saved; BASTION never keeps a copy.",
                "Enterprise Options: QR from picture beside Scan QR reads the license QR from a screenshot or a saved image.",
                "The tour is new — Settings → Help → Take the tour. Each section starts on its own tab and the tab stays lit, so you always see where you are, and it fits a phone. It covers the new reader, map packs from fieldkit.example/maps, the map viewer, tool modules, Import from QR code and letting a sync finish in the background.",
                "In a unit? The enterprise tour shows how your unit shares and syncs, for your role. It is offered once, and always in Settings → Help.",
                "A sync you leave running keeps going: the screen stays on while it runs (Tune auto-disarm), and leaving the Sync screen mid-sync asks first — Stay, Stop and leave, or Keep syncing in the app. The Emergency button never asks.",
                "Sync history says why a sync stopped — the screen turned off, you left the Sync screen, Go Dark, or you cancelled it — instead of \"Cancelled by user\" every time.",
                "Fixed: after the tour, Maps and Library could keep opening Sync."
            )
        ),
        ReleaseNote(
            "1.2.1", "On a phone",
            listOf(
                "Map layers: each row is its switch, its name, ↑ ↓ and ⋮ — Go to area, Use as base map, Lock detail, Convert, Recall and Delete are under ⋮, so a long name keeps its room on a phone. Press and hold a row, then drag it, to put it anywhere in the draw order.",
                "The reader's top bar fits a phone: where its buttons do not all fit, Read aloud, Contents and Search stay and the rest — text size, Reading settings, night mode and the bookmarks — are under ⋮."
            )
        ),
        ReleaseNote(
            "1.2.0", "Tool modules & a new reader",
            listOf(
                "Tool modules: add-on apps built to work with BASTION — EXCHECK is the first. Add one to Tools like any app; the first time, BASTION lists what it asks for and you decide. A PTG module can show its main screen inside BASTION, and App Lock covers it.",
                "A tool's data travels with BASTION's sharing: a team lead publishes the team's EXCHECK table, gold the unit's, and Peer-to-Peer passes it on. Each device's tool keeps one copy per source, and a \"Tool updates\" notice says what changed — never the content.",
                "A new reader for EPUB, MOBI and text books, drawn the way the book is made — its own tables, fonts and pictures — with Contents, a chapter bar, a whole-book scrollbar, footnotes over the page and \"Back to where you were\" after any jump. It never goes online.",
                "Read aloud in the tablet's own offline voice, in books and PDFs: the sentence being read is marked and the page follows it. To save power the screen stays on only while it speaks, and reading pauses when the screen turns off or you leave BASTION.",
                "PDFs open with BASTION's own PDF engine on every tablet: search inside a PDF, its own Contents (or ones read from a printed contents page), working links, and go to a page by number.",
                "Select words in a PDF — press and hold, drag the handles — to highlight, copy, read aloud from there or search. Tap any highlight, in any book, to see what and where it is, give it a name, or remove it.",
                "Search inside every book, and search the Library by titles, contents or both — PDFs included. A pattern switch (.*) finds lines like ^Houses.*built$.",
                "Text files open as books, their letters right whatever the encoding, with chapters found and best-effort Contents. MOBI books show their formatting and pictures; Kindle KF8-only books still show as text.",
                "Category names are tidy and never duplicated: First_Aid, first aid and FIRST AID are one category, First Aid.",
                "Big files go up in pieces sized to the link, so a slow hotspot gets them through; the Sync screen shows the server's free space, and Sync diagnostics (Settings) keeps a record of each sync to send when one goes wrong.",
                "Pickers never show a place they couldn't read as empty: what they last read is shown greyed, with its time. Every picker opens with nothing ticked.",
                "When a PTG-hosted unit's hosting is ending, gold and team leads see it on the Sync screen; once the unit is read-only, a sync stops at once and says why. Nothing on the tablet is deleted.",
                "BASTION's screens stay out of the recent-apps picture and out of screenshots (Allow Screenshots in Settings → Security turns screenshots back on).",
                "Nothing typed is lost to one Back: a form with a Save asks \"Discard changes?\" first.",
                "\"What's changed\" opens on the newest version, and Settings → About → Licenses shows every open-source license in full."
            )
        ),
        ReleaseNote(
            "1.1.0", "Detailed vector maps",
            listOf(
                "New: BASTION now renders OpenMapTiles vector map packs with full cartography — roads, waterways, land cover, buildings, and place labels drawn crisply at every zoom, styled to match your light or dark theme. Import one the same way you add any map pack; it's fully offline, with no network access.",
                "Map credits for the data you're viewing now appear on the map (bottom-left), as the map licenses require.",
                "Sending points and annotations to ATAK is unchanged — it works exactly as before.",
                "New built-in world map: the base map is now a detailed OpenStreetMap world view — coastlines, rivers, borders, cities and major highways, with English place names — replacing Natural Earth. If you're updating, the switch is made for you; the old Natural Earth map stays in your layer list (switched off) and can be turned back on or deleted.",
                "Choose your base: any map pack can be made your base map (\"Use as base\" in the layer list). Packs that cover the whole world are marked \"Base candidate\"; promoting one that doesn't shows a warning, since the map outside it will be empty sea.",
                "Go to a map: tap the target icon on a map pack in the layer list and the map glides to that pack's area — the area you asked for when the pack was built, otherwise everything it covers. A hidden pack is switched on so you see it when you land.",
                "Lock a layer's detail: a map pack only has full detail inside the area it was built for — its outer tiles stop as you zoom in. In the layer list, zoom to where you can still see them and tap \"Lock at z…\": that level's tiles stay on screen at every zoom so you can inspect them closer. Tap Unlock to return to full detail.",
                "Map label language: pick the language place names are shown in (Settings → Maps, or from the layer list). It defaults to your device language and falls back to English, then the local name.",
                "Maps also gained: several street-map packs can show at once in your chosen order, a full-detail dark mode, a light/dark switch on the map, shaded relief and contour packs, and a crosshair that holds its spot when zooming.",
                "Overlays from other tools: a KML, KMZ, GeoJSON or CoT file (what ATAK and GIS software export) — opened on the device or delivered through your server's maps folder — shows as a read-only map layer. New: \"Convert to drawing layer\" in the layer list copies it into a drawing layer you can edit and share: points become pins, lines routes, areas areas, names and descriptions become notes. Overlays with more than 2,000 shapes stay read-only.",
                "The layer list now has two tabs, Map layers and Annotations, so your drawn layers are always one tap away however many map packs you have.",
                "Enterprise sharing, redesigned: sync brings in only gold and your team's set. Everything shared below that is picked from a review list showing what each item is and who shared it. Members share to their team; the team lead chooses what the whole team gets, and shares with other teams through the unit share; gold reviews the unit's shares and publishes what it wants to gold. Publishing to gold or to your team always sends the current settings too, and a recall goes out immediately (or as soon as the network is armed), removing the item from the server as well as from every device. Nothing already in gold is ever shared again, and every share has a Currently shared list where you can unshare.",
                "Sync no longer downloads what this device already has, even under another name or from another share.",
                "Sync history now lists exactly what each sync, share, review and recall moved, and where from or to.",
                "New settings are offered the moment a sync brings them — \"New settings from your unit. Apply now?\" — instead of waiting unnoticed at the top of the Sync screen. Tools loadouts, the apps in them and their categories travel with those settings, from gold to the unit and from a team lead to the team. You are never asked to apply settings you published yourself.",
                "One share folder per device: your callsign is no longer part of where your shares are kept, so changing it — a new operator, a mission callsign — moves nothing on the server and shares nothing twice. Each shared item still shows the callsign it was shared under.",
                "Unit roster (gold): every team and device with its role, app version, last contact, and whether it has applied the latest unit settings.",
                "Apps from your unit (Sync → Synced Apps): BASTION explains Android's one-time install permission and carries on with the install when you come back. An app you install goes straight into Tools. Apps without a launcher icon (plug-ins) are tracked as installed too. Each row has an ✕ to remove the installer or uninstall the app; apps your unit currently publishes can't be uninstalled from BASTION.",
                "App recall by version (gold): recall a bad build and everything older, or every version older than the fix — a fixed build still goes out. A recalled app that is installed shows Update or Uninstall.",
                "The Field SOP is now in the app: Settings → Help → Field SOP — how to operate BASTION in the field, module by module, readable offline.",
                "Your own SFTP server: one login per role (gold, team lead, team members), set up by bastionctl with matching folder permissions. Files copied onto the server by hand sync as before, and can be reviewed and recalled after the gold admin's next sync."
            )
        ),
        ReleaseNote(
            "1.0.0", "BASTION 1.0",
            listOf(
                "BASTION reaches 1.0 — the first official release. The offline-first field toolkit built across the 0.x line is now a stable baseline: Library (books, readers, highlights), Maps (offline map packs, waypoints, annotations), the Tools shelf, Sync (SFTP, hosted HTTPS, and peer-to-peer, with enterprise per-team sharing), Emergency (blood chit and pins), and full device security (PIN, biometric, encrypted database and backup).",
                "No functional changes from 0.20.8 — this release marks the 0.x series stable and moves the version line to 1.0."
            )
        ),
        ReleaseNote(
            "0.20.8", "No more duplicate base map",
            listOf(
                "Fixed: the built-in Natural Earth base map is no longer shared over sync. It ships with every install, but enterprise sync had been publishing and re-pulling it — landing on other devices as a duplicate (often renamed) base layer. It's now excluded from sync in both directions, and any copy already on a server self-heals (devices skip it).",
                "If a duplicate base layer already landed on a device, delete it once in the layer manager — sync won't bring it back."
            )
        ),
        ReleaseNote(
            "0.20.7", "Hosted lanes provision themselves",
            listOf(
                "Enterprise: on a hosted (BASTION server) unit, your personal share lane now provisions itself from the server on your first sync — so a device set up by typing the credential (no QR) lands in the right lane automatically, and a stale one corrects itself. Nothing to type or keep in sync by hand.",
                "Self-hosted and personal use are unchanged."
            )
        ),
        ReleaseNote(
            "0.20.6", "Your team roles, set for you",
            listOf(
                "Enterprise: your role is now per team — you can be a Team Admin of one team and a Team Member of others at once, instead of a single role across all of them.",
                "On a hosted (BASTION server) unit, your teams and roles fill in automatically from your credential — scan your setup QR, or they arrive on your first sync — and the role picker shows only the roles you actually hold, greying the rest. Pick a role to see its teams and tap one to target your shares and pulls.",
                "Your grants stay current on their own: added to a team or promoted on the server? It shows up on your next sync, no re-scan needed.",
                "Reads now cover every team you're in — you receive each team's shared baseline, whichever team is active.",
                "Entering a unit credential by hand (no QR) reaches full parity: a per-team grant editor lets you add each team with its own role.",
                "Self-hosted and personal use are unchanged."
            )
        ),
        ReleaseNote(
            "0.20.5", "Add content your way",
            listOf(
                "New: “Open with → BASTION”. Share or open a PDF, EPUB, or MOBI from any file manager (Samsung “My Files”, a download, etc.) and it imports straight into your library — the dependable way to add books the folder picker can't reach. Share several at once and they all come in.",
                "Adding books or maps by folder is steadier: the picker opens at the top of storage so you can always navigate down to your files, and if the Android system picker ever gets stuck (“can't use this folder”), BASTION now names the fix — a quick tablet restart — instead of leaving you at a dead end.",
                "Enterprise: add your license by scanning a QR code, in addition to typing the key.",
                "Enterprise: a device joining a unit now reliably inherits the unit license on its first sync.",
                "Fixed: typed fields no longer clear when you rotate the screen (server setup and Enterprise Options)."
            )
        ),
        ReleaseNote(
            "0.20.4", "Enterprise: your share lane stays yours",
            listOf(
                "Enterprise units: your team-share lane is now anchored to the identity your unit's server issues on your setup QR — so it stays the same across a reinstall (re-scan your setup code and you rejoin your existing lane, with its content, instead of starting a fresh one).",
                "Self-hosted SFTP and everyday personal use are unchanged: without a server-issued lane, sharing works exactly as before."
            )
        ),
        ReleaseNote(
            "0.20.3", "The PTG library",
            listOf(
                "New: the curated PTG library. Redeem a library code at fieldkit.example, scan the QR it gives you under Sync → Add Server, and the library appears as its own read-only source — tap its download button to pull everything your tier grants.",
                "Library books land in your library like any other: filed into the categories the library's own folders describe, de-duplicated against what you already own, and searchable.",
                "Library cards are marked READ-ONLY and show your granted tier — they only ever receive content, never send it. Your personal server and the library use separate credentials, so each gets its own profile.",
                "Repeat pulls only fetch what actually changed, compared by content rather than timestamps.",
                "Fixed: scheduled background sync never ran against hosted (HTTPS) servers — it was waiting on a server-key check that only applies to SFTP."
            )
        ),
        ReleaseNote(
            "0.20.2", "Sync any server directly",
            listOf(
                "Every server card now has its own sync button — sync against any server without changing your default. (Sync Now still runs the default server; syncs are deliberately one-server-at-a-time.)",
                "HTTPS server cards no longer warn “key not yet trusted” — their connection is secured by TLS certificate, and the card now says so. The trust-on-first-sync notice remains for SFTP servers that haven't been verified yet."
            )
        ),
        ReleaseNote(
            "0.20.1", "Scan-to-connect & smoother syncing",
            listOf(
                "Add Server → “Scan setup code”: scan the QR from your hosted server's device page and the whole profile fills itself — review and save. (First use asks for camera access; scanning is entirely on-device.)",
                "The sync progress sheet can now be hidden — swipe it away or tap Hide and keep using the app while the sync runs. A progress card on the Sync screen brings it back.",
                "Live transfer speed (Mbps) now shows above the progress bar.",
                "A sync where some folders simply don't exist on the server no longer reports “partial” — if everything available transferred, it's complete.",
                "Clear error when an enterprise-licensed device syncs against a personal server (instead of a wall of failures)."
            )
        ),
        ReleaseNote(
            "0.20.0", "Hosted servers over HTTPS",
            listOf(
                "New sync transport: HTTPS (BASTION server) — connect to a hosted BASTION server (like fieldkit.example) straight through its web address. Use your account password or an issued access token as the password.",
                "SFTP is unchanged and fully supported — pick whichever your server speaks.",
                "An expired enterprise license no longer locks this device out — everything keeps working, with a renewal notice in Enterprise Options. Renewing is only needed to add new member devices and receive updates.",
                "Enterprise licenses can now carry a device band (shown in Enterprise Options)."
            )
        ),
        ReleaseNote(
            "0.19.0", "Highlights that stick",
            listOf(
                "Select text in a book and choose Highlight — it's saved, painted gold, and survives closing the book. (Also copies the text.)",
                "PDFs highlight too: tap the highlighter in the page bar and drag a box over any area — it scales with the page at any zoom.",
                "The bookmarks panel now lists your highlights alongside bookmarks — jump to one or delete it.",
                "Map zoom pill: long-press now works on the +/− buttons themselves to open the fine slider (and on the readout to close it).",
                "The Version row says “tap” now — because that's what it always was."
            )
        ),
        ReleaseNote(
            "0.18.0", "Guided tour & smarter shelf adoption",
            listOf(
                "New guided tour: a fresh install walks you through the whole app — retake it anytime from Settings → Help → “Take the tour.”",
                "Adopting a sender's shelf layout no longer discards your own filing — your old primary category is kept as a secondary and nothing is erased.",
                "Under an enterprise license the shelf layout follows the unit admin — the adopt toggle is on and locked."
            )
        ),
        ReleaseNote(
            "0.17.2", "Steadier hosting & full-screen maps",
            listOf(
                "Hosting keeps the screen awake — no more mid-pull failures from the display sleeping.",
                "Ending a session while a peer is still pulling now asks first.",
                "Landscape maps go full screen: the bars tuck away like the reader (swipe an edge to peek them back).",
                "The map zoom control is now a slim +/− pill — long-press it for the fine-grained slider.",
                "Fixed hard-to-read dark-gold lettering on green: selected category chips, the profile name up top, library banners, server cards and more now use the bright gold."
            )
        ),
        ReleaseNote(
            "0.17.1", "Books transfer again",
            listOf(
                "Fixed: books under folders weren't visible to peers when hosting a share — copied and linked alike. Maps were unaffected.",
                "The end-of-pull message now breaks down what was considered: new, already in your library, and unchanged (skipped)."
            )
        ),
        ReleaseNote(
            "0.17.0", "Folder trees travel & storage tools",
            listOf(
                "Peer and server pulls now reproduce the sender's folder layout — books land in the same tree, with categories to match.",
                "New option: adopt the sender's shelf layout for books you already have (off by default — your own filing wins).",
                "Linked books now share with zero caching — streamed straight from their source when a peer pulls.",
                "Settings → Storage usage: see exactly what BASTION stores and where, and clean up leftover temp files.",
                "Convert copies to links: books copied to the device that also exist in a linked folder can be re-pointed to the source, freeing their space — positions, bookmarks and categories are kept."
            )
        ),
        ReleaseNote(
            "0.16.1", "Smoother pulls & readable light mode",
            listOf(
                "A file that fails mid-transfer no longer ends the session — it's skipped, the pull continues, and the summary reports it.",
                "Fixed the error that appeared at the end of an otherwise successful pull.",
                "The puller now shows real progress — file count, percent and time remaining.",
                "The host's sync history now records when a peer pulls, with files and size.",
                "The keyboard no longer covers what you're typing — forms lift above it.",
                "Light mode is readable again, and gold buttons are vibrant and consistent app-wide.",
                "Same-network host discovery made more reliable (multicast fix); if it still misses, discovery now logs why."
            )
        ),
        ReleaseNote(
            "0.16.0", "Peer-to-peer hardening",
            listOf(
                "Sharing big files no longer copies them — hosts serve books and maps straight from where they live, so a full SD card is no longer a blocker.",
                "P2P sessions keep running when you leave the screen (per your network gate setting), and returning shows the live transfer status.",
                "Pulling from a peer again only transfers what changed instead of everything.",
                "The end-of-pull message now reports real results — including any per-file problems.",
                "The host's transfer indicator lights up while peers are pulling.",
                "Folder imports keep running while you use the rest of the app.",
                "Hold the host card to copy the pairing code and IP for texting to a peer.",
                "Wi-Fi Direct is now marked experimental — prefer “Same network.”"
            )
        ),
        ReleaseNote(
            "0.15.2", "Sharing clarity",
            listOf(
                "Hosting now clearly prompts you to tap “Share selected,” then confirms “✓ Ready — peers can join and pull.”",
                "Peer-to-Peer Sharing is now its own labeled section on the Sync screen."
            )
        ),
        ReleaseNote(
            "0.15.0", "Same-network peer sharing",
            listOf(
                "New 'Same network' peer-to-peer mode: put both devices on the same Wi-Fi or a hotspot and the host appears automatically — a reliable alternative to Wi-Fi Direct.",
                "Manual 'Connect by IP' fallback for networks that block discovery."
            )
        ),
        ReleaseNote(
            "0.14.1", "AFRICOM blood chit",
            listOf(
                "The Emergency blood chit now includes AFRICOM (Africa) translations — French, Arabic, Swahili, Hausa, Amharic, Somali, Oromo, Portuguese, Afrikaans, and Zulu."
            )
        ),
        ReleaseNote(
            "0.14.0", "Changelog & richer exports",
            listOf(
                "Hold the Version row (here) to see what's changed in each release.",
                "Exported map annotations now carry every detail — notes and colors — so they open fully in any app."
            )
        ),
        ReleaseNote(
            "0.13.3", "Share picker polish",
            listOf(
                "The team share / promote picker is now grouped and foldable, matching the peer-to-peer picker."
            )
        ),
        ReleaseNote(
            "0.13.2", "Foldable share groups",
            listOf(
                "Collapse or expand each group in the share picker so long lists stay manageable."
            )
        ),
        ReleaseNote(
            "0.13.1", "Share linked books",
            listOf(
                "Books linked in place (not copied into the app) can now be shared too, streamed from their source."
            )
        ),
        ReleaseNote(
            "0.13.0", "Shareable waypoints",
            listOf(
                "Waypoints can now be shared, peer-to-peer and to the server.",
                "The share picker groups content by type (Books / Maps / Waypoints / Layers) and books by category."
            )
        ),
        ReleaseNote(
            "0.12.0", "Choose what to share",
            listOf(
                "When hosting peer-to-peer, pick exactly which books, maps, waypoints and layers to share."
            )
        ),
        ReleaseNote(
            "0.11.1", "Peer-to-peer fix",
            listOf(
                "Fixed an error that could stop a peer-to-peer hosting session from starting."
            )
        ),
        ReleaseNote(
            "0.11.0", "Emergency & maps",
            listOf(
                "Choose the Emergency button color.",
                "Pin map annotations and whole layers to Emergency.",
                "Freehand drawing now has a Finish button (draw multi-stroke shapes)."
            )
        ),
        ReleaseNote(
            "0.10.1", "Reader fixes",
            listOf(
                "EPUB zoom and light/dark mode fixes across the readers."
            )
        ),
        ReleaseNote(
            "0.10.0", "Peer-to-peer sync",
            listOf(
                "Device-to-device sync over Wi-Fi Direct — no server or infrastructure needed."
            )
        ),
        ReleaseNote(
            "0.9.0", "First versioned build",
            listOf(
                "Library, Maps, Tools, Sync, Emergency, and security (PIN / biometric / encrypted backup)."
            )
        ),
    )
}
