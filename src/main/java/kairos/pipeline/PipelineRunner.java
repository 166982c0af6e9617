package kairos.pipeline;

import java.util.Comparator;
import java.util.List;

import kairos.trace.ActivityLogger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Runs one pipeline cycle on {@code kairos.schedule.pipeline-cron}: every {@link PipelineStep} in
 * order, against one fresh {@link CycleContext}. A step that throws is recorded as a failure and the
 * cycle goes on with the next step.
 */
@Component
public class PipelineRunner {

    private final List<PipelineStep> steps;
    private final ActivityLogger activityLogger;

    public PipelineRunner(List<PipelineStep> steps, ActivityLogger activityLogger) {
        this.steps = steps.stream().sorted(Comparator.comparingInt(PipelineStep::order)).toList();
        this.activityLogger = activityLogger;
    }

    @Scheduled(cron = "${kairos.schedule.pipeline-cron}", zone = "UTC")
    public void runCycle() {
        CycleContext context = new CycleContext();
        for (PipelineStep step : steps) {
            try {
                step.run(context);
            } catch (RuntimeException e) {
                activityLogger.logFailure(step.category(), step.name() + ".failed",
                        "Pipeline step " + step.name() + " failed",
                        e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }
}
