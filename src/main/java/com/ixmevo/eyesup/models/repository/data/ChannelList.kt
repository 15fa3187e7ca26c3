/*
 * Groups the default channels and the other channels, and either list may be null.
 */
package com.ixmevo.eyesup.models.repository.data

data class ChannelList(
		var defaultChannels: List<Channel>? = null,
		var channels: List<Channel>? = null)
