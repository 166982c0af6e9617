/*
 * Writes one activity_log row per logged outcome through named-parameter JDBC. The three public
 * methods fix the outcome text, and a shared insert binds the fields and turns the detail map into
 * JSON with Jackson for a jsonb cast. Success and warning rows carry detail and no error; failure
 * rows carry the reverse.
 */
package kairos.trace;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/** Records every outcome of the jobs as one row of {@code activity_log}, its detail as JSON. */
@Component
public class ActivityLogger {

    private final NamedParameterJdbcTemplate jdbc;
    private final ObjectMapper objectMapper;

    public ActivityLogger(NamedParameterJdbcTemplate jdbc, ObjectMapper objectMapper) {
        this.jdbc = jdbc;
        this.objectMapper = objectMapper;
    }

    public void logSuccess(ActivityCategory category, String event, String message, Map<String, ?> detail) {
        insert(category, event, "success", message, detail, null);
    }

    public void logWarning(ActivityCategory category, String event, String message, Map<String, ?> detail) {
        insert(category, event, "warning", message, detail, null);
    }

    public void logFailure(ActivityCategory category, String event, String message, String error) {
        insert(category, event, "failure", message, null, error);
    }

    private void insert(ActivityCategory category, String event, String outcome, String message,
                        Map<String, ?> detail, String error) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("category", category.name())
                .addValue("event", event)
                .addValue("outcome", outcome)
                .addValue("message", message)
                .addValue("detail", toJson(detail))
                .addValue("error", error);
        // The detail arrives as a JSON string and is cast to jsonb in SQL; a null detail binds as
        // null, and the cast leaves it null.
        jdbc.update("""
                INSERT INTO activity_log (category, event, outcome, message, detail, error)
                VALUES (:category, :event, :outcome, :message, CAST(:detail AS jsonb), :error)
                """, params);
    }

    private String toJson(Map<String, ?> detail) {
        // No detail gives a null column rather than the JSON text null.
        if (detail == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(detail);
        } catch (JsonProcessingException e) {
            // A map Jackson cannot write is rethrown unchecked, so no row is inserted and the
            // calling job sees the exception.
            throw new IllegalArgumentException("Activity detail is not serialisable", e);
        }
    }
}
