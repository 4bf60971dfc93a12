package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings shared by the analysis steps, and the class models they resolve types to.
 */
public class AnalysisSettings {

    private final Map<RuleKey, VulnerabilityRule> rules = new HashMap<>();

    public void register(VulnerabilityRule rule) {
        // Keyed by the rule's own type, so registering a second rule of the same type replaces the
        // first.
        rules.put(rule.getType(), rule);
    }

    /**
     * Returns the class model registered for the type, or null.
     */
    public VulnerabilityRule resolve(RuleKey type) {
        return rules.get(type);
    }
}
