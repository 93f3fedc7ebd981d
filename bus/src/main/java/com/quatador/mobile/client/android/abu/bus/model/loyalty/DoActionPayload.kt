/*
 * Action request body whose secondary constructors fill contextId from createContextId and keep
 * the default appId.
 */
package com.quatador.mobile.client.android.abu.bus.model.loyalty

data class DoActionPayload(
    val contextId: String?,
    val metadata: String?,
    val appId: String = "bus-tw",
    val crumb: String? = null
) {
    constructor(metadata: String?) : this(createContextId(), metadata)
    /**
     * Crumb is passed by name because appId sits between metadata and crumb.
     */
    constructor(metadata: String?, crumb: String) : this(createContextId(), metadata, crumb = crumb)
}
