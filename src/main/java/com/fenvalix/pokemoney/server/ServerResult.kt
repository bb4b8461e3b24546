/*
 * Holds the price and image URL scraped from one card page; either may stay null.
 */
package com.fenvalix.pokemoney.server

data class ServerResult(
        var price : Float? = null,
        var imageUrl : String? = null) {

}
