package kairos.pipeline;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** What the steps of one pipeline cycle hand on to each other, by key. */
public class CycleContext {

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The value under {@code key}, or empty when no earlier step put one. */
    public <T> Optional<T> get(String key, Class<T> type) {
        return Optional.ofNullable(values.get(key)).map(type::cast);
    }
}
