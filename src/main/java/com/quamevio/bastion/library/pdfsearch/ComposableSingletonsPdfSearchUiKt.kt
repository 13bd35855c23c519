/*
 * Three composable lambdas, each drawing one filled Material icon tinted GoldLight with a
 * screen-reader label, for previous match, next match and closing PDF search.
 */
package com.quamevio.bastion.library.pdfsearch

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quamevio.bastion.ui.theme.GoldLight

/**
 * Icons used by the PDF search UI.
 */

internal val previousMatchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.KeyboardArrowUp,
        contentDescription = "Previous match",
        tint = GoldLight
    )
}

/**
 * The down arrow mirrors the up arrow above; both only draw an icon and hold no click handler, so
 * callers decide what a tap does.
 */
internal val nextMatchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.KeyboardArrowDown,
        contentDescription = "Next match",
        tint = GoldLight
    )
}

/**
 * Shares the arrows' tint so all three controls match in color.
 */
internal val closeSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close search",
        tint = GoldLight
    )
}
