/*
 * Opens a book file into a view-model-held ReadiumHolder and draws it with Readium's EPUB
 * navigator, hosted as a fragment inside Compose, with its own screens for loading and failure.
 * rememberReadiumBook starts the open and releases the book on leaving. ReadiumReader then renders
 * whichever ReadiumOpening state it gets. For an open book it builds the navigator's fragment
 * factory once, with a link listener and a selection menu, and wires the navigator's callbacks
 * back into the holder. The holder's fields are shared state: navigator callbacks set the locator,
 * note, external link, held picture and zoom, and the composition reads them to show dialogs and
 * bars. LinkQuestion asks before an external link leaves the app, and trimmedText tidies a
 * selection before it is used.
 */
package com.quamevio.bastion.library.readium

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.fragment.compose.AndroidFragment
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quamevio.bastion.core.network.ConnectivityMonitor
import com.quamevio.bastion.database.HighlightEntity
import com.quamevio.bastion.library.HighlightSheet
import com.quamevio.bastion.library.HighlightWhere
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.HyperlinkNavigator
import org.readium.r2.navigator.epub.EpubNavigatorFactory
import org.readium.r2.navigator.epub.EpubNavigatorFragment
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.AbsoluteUrl

// Item ids of the text selection menu.
private const val MENU_HIGHLIGHT = 1
private const val MENU_COPY = 2
private const val MENU_SEARCH = 3
private const val MENU_READ_ALOUD = 4

private const val TXT_CONTENTS_NOTE = "Generated contents \u2014 best effort. Made by BASTION from the chapter headings it found in this text file; a chapter may be missing or a line taken for one."

/**
 * Opens [file] in the shared [ReadiumHolder] and reports how far the opening got.
 * Leaving the book releases it, unless the activity is only being recreated.
 */
@Composable
fun rememberReadiumBook( file: File, docId: String ) : ReadiumOpening
{
  // The fixed key gives every caller under the same ViewModelStoreOwner the same holder, and a
  // ViewModel outlives activity recreation, so a rotated screen finds the book already open.
  val book : ReadiumHolder = viewModel( key = "readium-book" )
  val activity = LocalContext.current.findActivity()

  // The effect restarts only when the holder or the file changes; docId is not a key, so a new
  // docId with the same file does not reopen the book.
  LaunchedEffect( book, file ) { book.open( file, docId ) }

  DisposableEffect( book, file ) {
    // isChangingConfigurations is true during a rotation, so the book stays open for the recreated
    // activity; when no activity is found the check is not true, so the book is closed.
    onDispose { if (activity?.isChangingConfigurations != true) book.close() }
  }

  return book.opening
}

/** The activity under this context, unwrapping any [ContextWrapper] layers; null if there is none. */
fun Context.findActivity() : Activity? {
  // Activity is itself a ContextWrapper, so it is caught inside the loop; a context that is not a
  // wrapper ends the walk with null.
  var context = this
  while (context is ContextWrapper) {
    if (context is Activity) return context
    context = context.baseContext
  }
  return null
}

/**
 * The book while it opens, when it failed to open, or open in Readium's EPUB navigator
 * with its page controls, dialogs and highlights.
 */
@Composable
fun ReadiumReader(
  opening: ReadiumOpening,
  nightMode: Boolean,
  fontSize: Float,
  look: ReadingLook,
  // With chrome hidden the chapter arrows float on the page; with it shown the chapter bar does.
  chromeVisible: Boolean,
  onToggleChrome: () -> Unit,
  /** Saved highlights, painted on the page. */
  highlights: List<HighlightEntity> = emptyList(),
  /** Saves a highlight: its place as locator JSON, its chapter and its text. */
  onHighlight: (place: String, chapter: Int, text: String) -> Unit = { _,_,_ -> },
  /** Removes a highlight by id. */
  onRemoveHighlight: (id: String) -> Unit = {},
  /** Names a highlight by id. */
  onRenameHighlight: (id: String, name: String) -> Unit = { _, _ -> },
  modifier: Modifier = Modifier,
)
{
  // Only the Open state builds the navigator; the other two states just fill the space with a
  // spinner or the failure message.
  when (opening)
  {
    is ReadiumOpening.Opening -> Box(
      modifier = modifier
        .fillMaxSize()
        .padding(24.dp),
      contentAlignment = Alignment.Center,
    ) {
      Column( horizontalAlignment = Alignment.CenterHorizontally ) {
        CircularProgressIndicator()
        // Only the first open of a book prepares it, so only then is the wait explained.
        if (opening.firstTime) Text(
          "Preparing this book for reading — only the first time it is opened. A long book can take half a minute.",
          modifier = Modifier
            .padding( top = 16.dp )
            .testTag("reader_preparing"),
          color = Color( if (nightMode) 0xFFE6E6E6 else 0xFF222222 ),
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }

    is ReadiumOpening.Failed -> Box(
      modifier = modifier
        .fillMaxSize()
        .padding(24.dp),
      contentAlignment = Alignment.Center,
    ) { Text(opening.message) }

    is ReadiumOpening.Open -> {
      val book = opening.book
      val scope = androidx.compose.runtime.rememberCoroutineScope()
      // 64dp in pixels, handed to the tap listener below.
      val density = androidx.compose.ui.platform.LocalDensity.current
      val minPicturePx = with(density) { 64.dp.toPx() }

      // Built again on every composition from the current settings. The size is a ratio to 18, so
      // 18 becomes 1.0 and 27 becomes 1.5. Scrolling is always on, and publisher styles are off
      // for a plain look.
      val preferences = EpubPreferences(
        fontFamily = look.fontFamily,
        fontSize = (fontSize / 18f).toDouble(),
        lineHeight = look.lineHeight,
        pageMargins = look.margins.value,
        publisherStyles = !look.plain,
        scroll = true,
        theme = if (nightMode) Theme.DARK else Theme.LIGHT,
      )

      // Application context: the selection menu's work can outlive this composition.
      val appContext = LocalContext.current.applicationContext

      // The book always calls the latest onHighlight.
      val onHighlight by androidx.compose.runtime.rememberUpdatedState( onHighlight )
      SideEffect {
        // SideEffect runs after each successful composition, so the holder's callback always goes
        // through the updated state; the selection menu and the picture bar call book.onHighlight
        // and so reach the caller's newest lambda.
        book.onHighlight = { place, chapter, text -> onHighlight( place, chapter, text ) }
      }

      // Remembered per book because the fragment factory below captures it only once.
      val listener = remember( book ) {
        object : EpubNavigatorFragment.Listener {
          // External links are asked about first; see LinkQuestion.
          override fun onExternalLinkActivated( url: AbsoluteUrl ) {
            // Setting this only makes the LinkQuestion at the end of ReadiumReader appear; nothing
            // is opened here.
            book.externalLink = url.toString()
          }

          override fun shouldFollowInternalLink( link: Link, context: HyperlinkNavigator.LinkContext? ) : Boolean =
            if (context is HyperlinkNavigator.FootnoteContext) {
              // A footnote opens in a dialog instead of following the link.
              book.noteLink = link
              // Setting note shows FootnoteDialog, and noteLink is kept so the dialog's go-to
              // button can still follow the link.
              book.note = context.noteContent
              false
            } else {
              // The holder is told before an internal link is followed, just as the footnote
              // dialog does before its goTo.
              book.leavingByLink()
              true
            }
        }
      }

      // The menu shown over a text selection.
      val actionModeCallback = remember( book ) {
        object : android.view.ActionMode.Callback {
          override fun onCreateActionMode(mode: android.view.ActionMode, menu: android.view.Menu): Boolean {
            // Clearing drops the system's own items, so only these four show, in the order given
            // by the third argument.
            menu.clear() // only our items, in this order
            menu.add( 0, MENU_HIGHLIGHT, 0, "Highlight" )
            menu.add( 0, MENU_COPY, 1, "Copy" )
            menu.add( 0, MENU_SEARCH, 2, "Search in book" )
            menu.add( 0, MENU_READ_ALOUD, 3, "Read aloud from here" )
            return true
          }
          /**
           * Returning false tells the framework that the menu was not changed.
           */
          override fun onPrepareActionMode(mode: android.view.ActionMode, menu: android.view.Menu): Boolean = false
          override fun onDestroyActionMode(mode: android.view.ActionMode) {}
          override fun onActionItemClicked(mode: android.view.ActionMode, item: android.view.MenuItem): Boolean {
            // With no navigator attached, the click is reported as unhandled and the menu stays
            // open.
            val navigator = book.navigator ?: return false
            // The work runs in the holder's scope because reading the selection suspends, while
            // this callback must return at once.
            book.scope.launch { handleSelectionAction( navigator, item, book, appContext, mode ) }
            return true
          }
        }
      }

      // The navigator's fragment factory is made once per book, before the fragment is created.
      remember( book ) {
        // Kept on the holder, so a recomposition or a recreated activity reuses it. savedPlace,
        // the first preferences and both callbacks are read only here; later setting changes reach
        // the navigator through submitPreferences instead.
        if (book.fragmentFactory == null) book.fragmentFactory = EpubNavigatorFactory( book.publication )
          .createFragmentFactory(
            book.savedPlace,
            initialPreferences = preferences,
            listener = listener,
            configuration = EpubNavigatorFragment.Configuration(
              selectionActionModeCallback = actionModeCallback,
            ).apply { disableSelectionWhenProtected = true },
          )
        // The remembered value is never read; remember only ties the block to the book so it runs
        // once per book.
        true
      }

      // The page above, the bars below it.
      Column( modifier = modifier.fillMaxSize() )
      {
        // The page's height is handed to the book whenever it changes.
        val onSize = remember(book) { { size : androidx.compose.ui.unit.IntSize ->
          book.pageHeightPx = size.height
        } }
        // weight(1f) gives the page all the height the bars below leave free.
        Box(
          modifier = Modifier
            .weight( 1f )
            .fillMaxWidth()
            .onSizeChanged( onSize ),
          contentAlignment = Alignment.TopStart,
        ) {
          // onUpdate hands the created fragment to the holder as its navigator, and the effects
          // further down are keyed on it.
          AndroidFragment<EpubNavigatorFragment> (
            modifier = Modifier
              .fillMaxSize()
              .testTag("readium_reader"),
            fragmentState = androidx.fragment.compose.rememberFragmentState(),
            arguments = Bundle.EMPTY,
            onUpdate = remember(book) { { book.navigator = it } },
          )

          // The navigator goes with its fragment.
          androidx.compose.runtime.DisposableEffect(book) {
            // Clearing it keeps the selection menu and the effects below from reaching a fragment
            // that has gone.
            onDispose { book.navigator = null }
          }

          BookScrollbar(book, Modifier.align( Alignment.TopEnd ))

          BackFromLinkButton( book, Modifier.align( Alignment.BottomStart ))
          if (!chromeVisible)
          {
            NextChapterButton( book, Modifier.align( Alignment.BottomCenter ))
            PreviousChapterButton( book, Modifier.align( Alignment.TopCenter ))
          }
        }

        // A held picture shows a bar: keep it as a highlight, or let it go.
        book.heldPicture?.let { held ->
          PictureHoldBar(
            remember( book, held ) { {
              // The bar is hidden first, then the picture is saved as a highlight with empty text,
              // its place being the held locator.
              book.heldPicture = null
              book.onHighlight( held.toJSON().toString(), book.chapterOf( held.href ), "" )
            } },
            remember( book ) { { book.heldPicture = null } },
          )
        }

        ReadAloudBar( book.readAloud, chromeVisible )

        if (chromeVisible) ChapterBar( book )
      }

      // Keep the screen on while the book is read aloud.
      val keepScreenOn = book.readAloud.state == ReadAloud.State.PLAYING
      // The flag is set on the view hosting this composition and cleared when the effect leaves or
      // restarts, so leaving the reader never leaves the screen forced on.
      val audioWindowView = androidx.compose.ui.platform.LocalView.current
      androidx.compose.runtime.DisposableEffect( audioWindowView, keepScreenOn ) {
        audioWindowView.keepScreenOn = keepScreenOn
        onDispose { audioWindowView.keepScreenOn = false }
      }

      // Leaving the app pauses reading aloud; a configuration change, such as a rotation, does not.
      val lifecycle = androidx.lifecycle.compose.LocalLifecycleOwner.current.lifecycle
      val hostActivity = androidx.compose.ui.platform.LocalContext.current.findActivity()
      androidx.compose.runtime.DisposableEffect( lifecycle, book ) {
        // Only ON_STOP pauses reading, and not during a rotation, when isChangingConfigurations is
        // true; a null activity counts as leaving.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
          val pauseForLeaving = event == androidx.lifecycle.Lifecycle.Event.ON_STOP &&
            hostActivity?.isChangingConfigurations != true
          if (pauseForLeaving) book.readAloud.pause()
        }
        lifecycle.addObserver( observer )
        onDispose { lifecycle.removeObserver( observer ) }
      }

      // The HTML was stored by shouldFollowInternalLink. Go-to closes the dialog, tells the holder
      // it is leaving by a link, then follows the saved noteLink.
      book.note?.let { html ->
        FootnoteDialog(
          html = html,
          onGo = {
            book.note = null
            book.leavingByLink()
            book.noteLink?.let { book.goTo( it ) }
          },
          onDismiss = { book.note = null },
        )
      }

      // Set when a tap lands on a picture (see zoomPictureAt below); dismissing clears it.
      book.zoom?.let { bitmap -> ZoomPictureDialog( bitmap, onDismiss = { book.zoom = null }) }

      // The id of the highlight last tapped on the page; it opens the highlight's sheet.
      var tappedHighlight by remember { mutableStateOf<String?>( null ) }

      // A tapped highlight that is no longer in the list clears the id, so no sheet waits for it.
      // The picture action is offered only when the saved place holds a bastionPicture value.
      tappedHighlight?.let { id ->
        val saved = highlights.firstOrNull { it.id == id }
        if (saved == null) tappedHighlight = null
        else HighlightSheet(
          row = saved,
          where = book.highlightWhere( saved ),
          onName = { name: String -> onRenameHighlight( id, name ) },
          onRemove = { onRemoveHighlight( id ); tappedHighlight = null },
          onDismiss = remember { { tappedHighlight = null } },
          // Offered only when the highlight is a picture.
          onViewPicture = HighlightWhere.placeValue( saved, "bastionPicture" )?.let { anchor -> {
            tappedHighlight = null
            book.openPicture( anchor )
          } },
        )
      }

      // These effects exist only while a navigator is attached, and each restarts when the
      // navigator instance changes, so a new fragment gets the settings, highlights and listeners
      // again.
      book.navigator?.let { navigator ->
        androidx.compose.runtime.LaunchedEffect(navigator, nightMode, fontSize, look) {
          // The keys are exactly the inputs preferences is built from, so a settings change is
          // submitted once.
          navigator.submitPreferences( preferences )
        }
        androidx.compose.runtime.LaunchedEffect(navigator, look.smartSelection) {
          navigator.setBastionSmartSelection( look.smartSelection )
        }

        // Repainted when the highlights or the navigator change.
        androidx.compose.runtime.LaunchedEffect(navigator, highlights) {
          // The full list goes to showHighlights each time the list or the navigator changes.
          book.showHighlights( highlights )
        }

        // Picture holds, highlight taps, page taps and position tracking for this navigator.
        androidx.compose.runtime.LaunchedEffect( navigator ) {
          // Returning true reports the hold as handled.
          navigator.setBastionOnPictureHold { page, src ->
            book.scope.launch { pictureHeld( src, book, page, navigator ) }
            true
          }
          navigator.addDecorationListener(
            "bastion-highlights",
            object : DecorableNavigator.Listener {
              // The decoration id must match a HighlightEntity id, or the sheet above clears the
              // tap again.
              override fun onDecorationActivated( event: DecorableNavigator.OnActivatedEvent ) : Boolean {
                tappedHighlight = event.decoration.id
                return true
              }
            },
          )
          // The tap is always consumed: a picture at least minPicturePx wide opens, any other tap
          // toggles the chrome. minPicturePx is 64dp in pixels, so 168 at density 2.625.
          navigator.addInputListener( ReadiumInputListener( book, minPicturePx, scope, onToggleChrome ))

          // collect on the navigator's locator flow suspends until the effect is cancelled, so
          // anything placed after it in this block would not run.
          navigator.currentLocator.collect( LocatorCollector( book ))
        }

        // Once a move settles, check for the book's end and refresh the page.
        androidx.compose.runtime.LaunchedEffect(navigator, book.locator) {
          // The effect relaunches on every new locator, which cancels the wait. Only after 400 ms
          // with no new locator do recheckEnd and refreshPage run.
          delay(400)
          book.recheckEnd()
          book.refreshPage()
        }
      }
    }
  }

  // An external link asks before it opens; once answered, it is dropped.
  (opening as? ReadiumOpening.Open)?.book?.let { book ->
    book.externalLink?.let { url ->
      LinkQuestion( url, onDone = { book.externalLink = null })
    }
  }
}

/** Asks before a web or mail link leaves the app; a link of any other scheme is dropped unasked. */
@Composable
fun LinkQuestion( url: String, onDone: () -> Unit )
{
  val context = LocalContext.current
  val online by ConnectivityMonitor.getInstance( context ).online.collectAsState()
  val uri = remember( url ) { Uri.parse( url ) }
  val scheme = uri.scheme?.lowercase( Locale.ROOT )
  // A link with no scheme, or any scheme other than these three, is passed to onDone from an
  // effect, not during composition, so the stored link is cleared and no dialog shows.
  if (scheme !in setOf( "http", "https", "mailto" )) {
    LaunchedEffect( url ) { onDone() }
    return
  }

  // A mail address is shown whole; a web link shows its host in bold, then the rest.
  val host : String? = if (scheme == "mailto") uri.schemeSpecificPart else uri.host ?: ""
  val rest = if (scheme != "mailto") url.substringAfter( host!!, "" ) else ""

  AlertDialog(
    onDismissRequest = onDone,
    confirmButton = {
      TextButton(
        onClick = {
          try {
            // FLAG_ACTIVITY_NEW_TASK lets the view intent start even from a context that is not an
            // activity.
            context.startActivity( Intent( Intent.ACTION_VIEW, uri ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ))
          } catch (e: ActivityNotFoundException) {
            // onDone runs after either outcome, so the dialog closes whether or not an app was
            // found.
            Toast.makeText( context, "No app on this tablet opens this link", Toast.LENGTH_SHORT ).show()
          }
          onDone()
        },
        modifier = Modifier.testTag("reader_link_open"),
      ) { Text( if (scheme == "mailto") "Open email app" else "Open in browser" ) }
    },
    modifier = Modifier.testTag("reader_link_question"),
    dismissButton = {
      Row3(
        onCancel = onDone,
        onCopy = {
          context.getSystemService( ClipboardManager::class.java )
            ?.setPrimaryClip( ClipData.newPlainText( "link", url ))
          Toast.makeText( context, "Link copied", Toast.LENGTH_SHORT ).show()
          onDone()
        },
      )
    },
    title = { Text( if (scheme == "mailto") "Write an email?" else "Open a web link?" ) },
    text = {
      Column {
        // online is collected as state, so this sentence changes while the dialog is open if the
        // network comes or goes.
        Text(
          if (online) "This link leaves BASTION. Opening it starts a network connection in another app:"
          else "The tablet is dark (no network). The app will open but can't load it \u2014 it will connect as soon as a radio is turned on:",
          style = MaterialTheme.typography.bodyMedium,
        )
        Text(
          buildAnnotatedString {
            withStyle( SpanStyle( fontWeight = FontWeight.Bold )) { append( host!! ) }
            append( rest )
          },
          modifier = Modifier
            .padding( top = 8.dp )
            .testTag("reader_link_address"),
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    },
    properties = DialogProperties( dismissOnClickOutside = false ),
  )
}

/**
 * The dialog's dismiss slot holds two buttons side by side: Cancel and Copy link.
 */
@Composable
private fun Row3( onCancel: () -> Unit, onCopy: () -> Unit )
{
  Row {
    TextButton( onCancel, modifier = Modifier.testTag("reader_link_cancel") ) { Text("Cancel") }
    TextButton( onCopy, modifier = Modifier.testTag("reader_link_copy") ) { Text("Copy link") }
  }
}

/** Moves whitespace at either end of the highlighted text into the text before and after it. */
fun Locator.trimmedText() : Locator
{
  // For the highlight "  word " with before "a" and after "b", start is 2 and end is 6, giving
  // before "a  ", highlight "word" and after " b". A highlight of only whitespace, or one already
  // trimmed, returns the locator unchanged.
  val highlight = text.highlight ?: return this
  val start = highlight.indexOfFirst { !it.isWhitespace() }
  if (start < 0) return this
  val end = highlight.indexOfLast { !it.isWhitespace() } + 1
  if (start == 0 && end == highlight.length) return this
  return copy(
    text = Locator.Text(
      (text.before ?: "") + highlight.substring( 0, start ),
      highlight.substring( start, end ),
      highlight.substring( end ) + (text.after ?: ""),
    )
  )
}
