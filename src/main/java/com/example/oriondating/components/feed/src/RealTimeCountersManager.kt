/*
 * Holds app-wide live counters for inbox messages, notifications and match requests, plus a
 * per-user online map, as read-only StateFlows backed by private mutable ones. Callers change them
 * only through the increment, decrement, set and update methods, and collectors see each new
 * value.
 */
package com.example.oriondating.components.feed.src

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RealTimeCountersManager {
    private val _inboxMessageCount = MutableStateFlow(0)
    val inboxMessageCount: StateFlow<Int> = _inboxMessageCount.asStateFlow()

    private val _notificationCount = MutableStateFlow(0)
    val notificationCount: StateFlow<Int> = _notificationCount.asStateFlow()

    private val _matchRequestCount = MutableStateFlow(0)
    val matchRequestCount: StateFlow<Int> = _matchRequestCount.asStateFlow()

    private val _onlineStatus = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val onlineStatus: StateFlow<Map<String, Boolean>> = _onlineStatus.asStateFlow()

    fun incrementInboxMessageCount(by: Int = 1) {
        _inboxMessageCount.value += by
    }

    fun decrementInboxMessageCount(by: Int = 1) {
        // Clamps at zero: a count of 2 decremented by 5 gives -3, stored as 0.
        _inboxMessageCount.value = (_inboxMessageCount.value - by).coerceAtLeast(0)
    }

    fun setInboxMessageCount(count: Int) {
        _inboxMessageCount.value = count
    }

    fun incrementNotificationCount(by: Int = 1) {
        _notificationCount.value += by
    }

    fun decrementNotificationCount(by: Int = 1) {
        _notificationCount.value = (_notificationCount.value - by).coerceAtLeast(0)
    }

    fun setNotificationCount(count: Int) {
        _notificationCount.value = count
    }

    fun incrementMatchRequestCount(by: Int = 1) {
        _matchRequestCount.value += by
    }

    fun decrementMatchRequestCount(by: Int = 1) {
        _matchRequestCount.value = (_matchRequestCount.value - by).coerceAtLeast(0)
    }

    fun setMatchRequestCount(count: Int) {
        _matchRequestCount.value = count
    }

    fun updateOnlineStatus(userId: String, isOnline: Boolean) {
        // Copies the map and assigns the copy, since StateFlow emits only when the new value
        // differs from the old; a repeated status for the same userId overwrites the entry and,
        // being equal, triggers no emission.
        val currentMap = _onlineStatus.value.toMutableMap()
        currentMap[userId] = isOnline
        _onlineStatus.value = currentMap
    }
}
