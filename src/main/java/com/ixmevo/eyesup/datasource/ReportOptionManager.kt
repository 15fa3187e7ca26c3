/*
 * Reads, adds and removes report options by type in the given data store; only removal is
 * deferred, through a scheduler.
 */
package com.ixmevo.eyesup.datasource

import com.ixmevo.eyesup.cache.DataCache
import com.ixmevo.eyesup.models.data.ReportOption
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import java.util.concurrent.TimeUnit

class ReportOptionManager(val dataStore: DataCache) {
    private val executor = DelayedTaskScheduler()


    @Suppress("UNCHECKED_CAST")
    fun getReportOptionsOfType(type: Int): MutableList<ReportOption> {
        return dataStore.getItems(ReportOption::class.java).filter { (it as ReportOption).type == type } as MutableList<ReportOption>
    }

    fun saveReportOption(option: ReportOption){
        dataStore.addItem(ReportOption::class.java, option)
    }

    fun removeReportOptionsOfType(type: Int){
        executor.schedule(Void::class.java, Runnable{
            val dataStore = this.dataStore
            // The filter runs when the task fires, so an option of this type saved during the 150
            // ms gap is removed too, and reads made before then still return the old options.
            val newList = DataCache.getItems(ReportOption::class.java).filter {(it as ReportOption).type != type}
            dataStore.putItems(ReportOption::class.java, newList)
        }, 150, TimeUnit.MILLISECONDS)
    }


}
