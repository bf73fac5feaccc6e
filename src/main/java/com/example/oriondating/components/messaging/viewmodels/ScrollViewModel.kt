/*
 * Holds a scroll index and offset that survive configuration changes; updateScrollPosition sets
 * both together.
 */
package com.example.oriondating.components.messaging.viewmodels

import androidx.lifecycle.ViewModel

class ScrollViewModel : ViewModel() {
    var scrollIndex = 0
    var scrollOffset = 0

    fun updateScrollPosition(index: Int, offset: Int) {
        scrollIndex = index
        scrollOffset = offset
    }
}
