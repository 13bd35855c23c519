/*
 * Zero-argument callback that passes the view model a CategoryFilter.Of holding the captured
 * category's id.
 */
package com.quamevio.bastion.library

import com.quamevio.bastion.database.CategoryEntity

internal class FilterCategoryAction(private val viewModel: LibraryViewModel, private val cat: CategoryEntity) : () -> Unit {
    override fun invoke() { viewModel.onFilterSelected(LibraryViewModel.CategoryFilter.Of(cat.id)) }
}
