package com.fenvalix.pokemoney.server

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking

    class SyncWorker(val context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams)  {

    override fun doWork(): Result {


        // doWork runs on a background thread and returns success once the refresh is done.
        runBlocking {
            val service = ServerService.getInstance(context)
            service.refresh()
        }



        return Result.success()
    }
}
