package com.quamevio.bastion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Trailing clear-the-query button for a search box: an [IconButton] that calls [onClear], shown only
 *  once there is text to clear. [tag] is used as the [IconButton]'s test tag. */
@Composable
internal fun SearchClearButton(
    text: String,
    onClear: () -> Unit,
    tag: String,
) {
    // Empty text composes no button, so the tag is then absent from the tree.
    if (text.isNotEmpty()) {
        IconButton(onClear, modifier = Modifier.testTag(tag)) {
            // Screen readers announce this label, since the icon shows no text.
            Icon(Icons.Filled.Close, contentDescription = "Clear search")
        }
    }
}
