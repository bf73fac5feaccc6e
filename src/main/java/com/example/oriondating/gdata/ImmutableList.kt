package com.example.oriondating.gdata

import androidx.compose.runtime.Immutable

/**
 * A read-only list that Compose may treat as stable, so lists passed to composables skip
 * recomposition while they are unchanged.
 */
@Immutable
class ImmutableList<T>(private val items: List<T>) : List<T> by items
