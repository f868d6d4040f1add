package capture;

import java.util.Map;

/**
 * Base class for capture subsystems.
 */
public abstract class BaseCaptureSystem implements CaptureSystem {
    private final String name;

    public BaseCaptureSystem(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return name;
    }

    /**
     * Subsystems that need configuration override this; the default ignores it.
     */
    @Override
    public void configure(Map<String, Object> conf) {
    }
}
