package com.quamevio.bastion.maps

// Forwards search text changes to the view model.
private class SearchChangedHandler(
    private val viewModel: MapsViewModel,
) : (String) -> Unit {
    /**
     * Every query, including an empty one, is forwarded unchanged on each text change.
     */
    override fun invoke(query: String) {
        viewModel.onSearchChanged(query)
    }
}
