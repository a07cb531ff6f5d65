// Stand-in for the scheduler API's JobConfig (immutable; each with... returns a copy).
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final RunMode runMode;
    private final Schedule schedule;
    private final Map<String, Serializable> parameters;

    private JobConfig(JobRunnerKey key, RunMode runMode, Schedule schedule, Map<String, Serializable> parameters) {
        this.jobRunnerKey = key;
        this.runMode = runMode;
        this.schedule = schedule;
        this.parameters = parameters;
    }

    /**
     * A null key passes here, whereas the scheduler API's JobConfig rejects it.
     */
    public static JobConfig forJobRunnerKey(JobRunnerKey key) {
        return new JobConfig(key, RunMode.RUN_ONCE_PER_CLUSTER, Schedule.forInterval(0, null), Map.of());
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, runMode, schedule, parameters);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, runMode, schedule, parameters);
    }

    public JobConfig withParameters(Map<String, Serializable> parameters) {
        return new JobConfig(jobRunnerKey, runMode, schedule, parameters == null ? Map.of() : new HashMap<>(parameters));
    }

    public JobRunnerKey getJobRunnerKey() { return jobRunnerKey; }

    public RunMode getRunMode() { return runMode; }

    public Schedule getSchedule() { return schedule; }

    public Map<String, Serializable> getParameters() { return parameters; }
}
