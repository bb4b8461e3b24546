package com.fenvalix.pokemoney

import android.app.Application

import androidx.work.Configuration

/**
 * Hands WorkManager its configuration when it is first asked for, since no merged manifest brings
 * its start-up provider.
 */
class PokemoneyApplication : Application(), Configuration.Provider {

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
