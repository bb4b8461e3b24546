// Stand-in for PersistentCookieJar's cookie cache, which is not served: a cookie replaces the one of the
// same name, domain and path.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies[key(it)] = it }
    }

    fun removeExpired(now: Long): List<Cookie> = cookies.values.filter { it.expiresAt < now }.onEach { cookies.remove(key(it)) }

    override fun iterator() = cookies.values.iterator()

    companion object {
        fun key(cookie: Cookie) = "${if (cookie.secure) "https" else "http"}://${cookie.domain}${cookie.path}|${cookie.name}"
    }
}
