// Stand-in for the uni-app runtime (DCloud's UTS bridge), which hosts the plugins and is not served
// by any registry: only the members the plugins call, with the plain behaviour they rely on.
package io.dcloud.uts

/** Base class of the objects a plugin hands back to JS. */
open class UTSObject

/** Marks a property that JS always receives. */
annotation class JsonNotNull
