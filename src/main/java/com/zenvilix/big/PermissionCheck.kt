package com.zenvilix.big

/** One entry of the permission audit: a capability, whether it's granted, and how the user can fix it. */
data class PermissionCheck(val label: String, val granted: Boolean, val fix: () -> Unit)
