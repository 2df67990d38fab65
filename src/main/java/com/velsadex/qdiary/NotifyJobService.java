/*
 * Periodic background job that reloads Configs and runs DataController's notification check.
 * schedule registers the job under JOB_ID with a 20-minute period, persisted across reboots, and
 * returns whether the scheduler accepted it; MainActivity calls it on Lollipop or later.
 * onStartJob does its work synchronously, calls jobFinished and returns false, so no work is left
 * running when onStopJob is called, and onStopJob declines a reschedule.
 */
package com.velsadex.qdiary;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotifyJobService extends JobService {
	private static final boolean DEBUG = false;
	private static final String TAG = "NotifyJobService";

	public static final int JOB_ID = 10000;
	private static int scheduleCount = 0;

	/**
	 * 20 * 60 * 1000 ms gives a period of 20 minutes.
	 */
	private static final long INTERVAL = 20 * 60 * 1000;
	
	public static boolean schedule(SActivityBase context) {
		JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if(scheduler != null) {
			ComponentName serviceName = new ComponentName(context, NotifyJobService.class);
			// One fixed job id, so scheduling again replaces the periodic job instead of adding
			// another. scheduleCount counts the successful schedules.
			JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, serviceName);
			builder.setPeriodic(INTERVAL);
			builder.setPersisted(true);
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
			builder.setRequiresDeviceIdle(false);
			builder.setRequiresCharging(false);

			int scheduleResult = scheduler.schedule(builder.build());
			if(scheduleResult == JobScheduler.RESULT_SUCCESS) {
				log("提醒后台服务初始化完毕....");

				scheduleCount++;
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		log("onStartJob:" + params.getJobId());
		
		// Configs are loaded before the check, because the job can start without MainActivity
		// having run in this process.
		Configs.load(getBaseContext());
		DataController.checkForNotification(getBaseContext());

		jobFinished(params, false);

		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		log("onStopJob:" + params.getJobId());
		
		return false;
	}

	private static void log(String msg) {
		if(DEBUG) Log.d(TAG, msg);
	}
}
