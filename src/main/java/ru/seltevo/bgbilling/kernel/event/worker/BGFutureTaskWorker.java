/*
 * Daemon thread that, every checkPeriod seconds, loads due future tasks from the database and
 * publishes a BGFutureTaskEvent for each through the EventProcessor singleton. The loop wakes
 * every 5 seconds to test whether the period has elapsed. It stops once setRun(false) has been
 * called and the current sleep ends.
 */
package ru.seltevo.bgbilling.kernel.event.worker;

import java.time.LocalDateTime;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.Setup;

public class BGFutureTaskWorker extends Thread {
	//TODO: с интервалом нужно определиться!
	private boolean run = true;

	/**
	 * Period in seconds from the setup key future.task.check.period, 300 if unset.
	 */
	private int checkPeriod = Setup.getSetup().getInt("future.task.check.period", 300);

	/**
	 * Starting ten days in the past makes the first loop pass run the check at once.
	 */
	private LocalDateTime lastRun = LocalDateTime.now().minusDays(10);

	public BGFutureTaskWorker(){
		setDaemon(true);
		Setup.getSetup().putObject("bg-future-task-worker", this);
	}

	public void setRun(boolean run) {
		this.run = run;
	}
	@Override
	public void run() {

		while (run) {
			LocalDateTime checkTime = LocalDateTime.now();
			// With a period of 300 and lastRun at 12:00:00, a pass at 12:04:58 skips, while
			// 12:05:03 runs because 12:00:03 is after lastRun.
			if ( lastRun.isBefore(checkTime.minusSeconds(checkPeriod))) {
				try {
					try( var con = Setup.getSetup().getDBConnectionFromPool() ) {
						var futureTasks = new BGFutureTaskDao(con).listForRun();
						var eventProcessor = EventProcessor.getInstance();

						for( var futureTask: futureTasks ) {
							eventProcessor.publish( new BGFutureTaskEvent(futureTask) );
						}
						// Updated only after every task was published. On an exception the check
						// repeats on the next 5-second pass.
						lastRun = checkTime;
					}
				} catch (Exception e) {
					BGLogger.error(e);
				}
			}

			try {
				sleep(5000);
			}
			catch(InterruptedException e) {
				// An interrupt is only logged. The loop goes on while run is true.
				BGLogger.error(e);
			}
		}
	}
}
