/*
 * Keeps the identifier given at construction; configure accepts options and does nothing with them
 * unless a subclass overrides it.
 */
package capture;

import java.util.Map;

/**
 * Base class for capture subsystems.
 */
public abstract class BaseCaptureSystem implements CaptureSystem {
    private final String id;

    public BaseCaptureSystem(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void configure(Map<String, Object> options) {
    }
}
