/*
 * Bundles three integer counts into one immutable value compared by content.
 */
package com.zalsato.recorder

data class SyncCounts(val pending: Int, val uploaded: Int, val failed: Int)
