/*
 * Click handler that sets the view model's filter to an Of filter built from one category's id.
 */
package com.quamevio.bastion.tools

import com.quamevio.bastion.database.CategoryEntity

class CategorySelectAction(private val viewModel: ToolsViewModel, private val cat: CategoryEntity) :
    () -> Unit {
    override fun invoke() {
        viewModel.onFilterSelected(ToolsViewModel.CategoryFilter.Of(cat.id))
    }
}
