package unnamed;

/**
 * Settings shared by the analysis steps.
 */
public class AnalysisSettings {
}
