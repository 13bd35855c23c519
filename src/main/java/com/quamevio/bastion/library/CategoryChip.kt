package com.quamevio.bastion.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A category filter chip, with the category's colour as a dot when it has one (Library and Tools). */
@Composable
fun CategoryChip(name: String, color: Color?, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(name, maxLines = 1) },
        leadingIcon = color?.let { c -> { Box(Modifier.size(10.dp).background(c, CircleShape)) } },
    )
}
