package kairos.pipeline;

import kairos.trace.ActivityCategory;

/** One stage of the pipeline cycle, run in {@link #order()} order against the cycle's shared context. */
public interface PipelineStep {

    int order();

    String name();

    /** The activity-log category that a failure of this step is recorded under. */
    ActivityCategory category();

    void run(CycleContext context);
}
