package com.calvodex.servicedesk.perf.task;

/**
 * The scheduled performance-monitoring task ("PerformanceMonitoringSchedule" in the scheduler
 * tables). The support-zip table counts are logged under its logger name.
 */
public class PerformanceMonitoringTask
{
}
