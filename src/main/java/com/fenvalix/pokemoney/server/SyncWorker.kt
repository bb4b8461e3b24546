package com.fenvalix.pokemoney.server

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

    class SyncWorker(val context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams), CoroutineScope by MainScope()  {

    override fun doWork(): Result {


        // The refresh runs on the main scope and is not awaited, so doWork returns success before
        // any card is fetched.
        launch {
            val service = ServerService.getInstance(context)
            service.refresh()
        }



        val result = Result.success()

        return  result
    }
}
