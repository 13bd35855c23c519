package com.quamevio.bastion.maps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Singleton lambda holders for the annotation edit toolbar. The button-content lambdas are
 * kept as single shared instances instead of being allocated per recomposition.
 */
internal object `ComposableSingletons$AnnotationEditToolbarKt` {
    /**
     * Black is fixed rather than taken from the button's content color, so the label stays black
     * whatever colors the button uses.
     */
    internal val `lambda$980018917`: @Composable RowScope.() -> Unit = { Text("Undo", color = Color.Black) }
    internal val `lambda$1909811690`: @Composable RowScope.() -> Unit = { Text("Finish", color = Color.Black, fontWeight = FontWeight.Bold) }
    /**
     * With no color given, this label takes the enclosing content color.
     */
    internal val `lambda$-1525032115`: @Composable RowScope.() -> Unit = { Text("Done", fontWeight = FontWeight.Bold) }
}
