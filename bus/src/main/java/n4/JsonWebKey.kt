/*
 * Stores the key's members in a private JsonObject and presents itself to Gson as that object:
 * isJsonObject is true, and getAsJsonObject returns the members. set adds or replaces a string
 * member, and deepCopy copies each member into a new key.
 */
package n4

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A JSON Web Key (RFC 7517): its members (kty, use, crv, x, y) as strings. It is a Gson element
 * that is written as the JSON object of its members.
 */
class JsonWebKey : JsonElement() {
    private val members = JsonObject()

    operator fun set(name: String, value: String) {
        members.addProperty(name, value)
    }

    /**
     * Each member is deep-copied, so changing the copy leaves this key unchanged.
     */
    override fun deepCopy(): JsonWebKey = JsonWebKey().also { copy -> members.entrySet().forEach { copy.members.add(it.key, it.value.deepCopy()) } }

    override fun isJsonObject(): Boolean = true

    override fun getAsJsonObject(): JsonObject = members
}
