package com.miui.gallery.app;

import java.util.EnumSet;
import java.util.Set;

/**
 * The screen strategies an activity follows, and which of them it has turned off.
 */
public class StrategyContext {

    /** Strategies an activity can turn off. TRADITION is the classic phone layout strategy. */
    public enum DisableStrategyType {
        TRADITION
    }

    private final Set<DisableStrategyType> mDisabled = EnumSet.noneOf(DisableStrategyType.class);

    public void disable(DisableStrategyType type) {
        mDisabled.add(type);
    }
}
