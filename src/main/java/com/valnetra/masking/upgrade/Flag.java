/*
 * Maps each command-line flag constant to its literal token; parsing looks tokens up with fromArg,
 * and usage and error messages print them through toString.
 */
package com.valnetra.masking.upgrade;

/**
 * The command-line flags accepted by the upgrade tool.
 * <p>
 * Flag <em>names</em> live here; flag <em>handling</em> (parsing and validation) stays
 * in {@link UpgradeOptions}, which switches over these constants.
 */
public enum Flag {
    HOME("--home"),
    RELEASE("--release"),
    JAR_NAME("--jar-name"),
    SERVICE_NAME("--service-name"),
    STOP_TIMEOUT_SECONDS("--stop-timeout-seconds"),
    START_TIMEOUT_SECONDS("--start-timeout-seconds"),
    SKIP_START("--skip-start"),
    STEP("--step");

    private final String argName;

    Flag(String argName) {
        this.argName = argName;
    }

    /** The literal command-line token for this flag, e.g. {@code --home}. */
    @Override
    public String toString() {
        return argName;
    }

    /** Returns the flag matching the given command-line token, or {@code null} if none does. */
    static Flag fromArg(String arg) {
        // The match is linear, case-sensitive and exact, so "--HOME" or "--home=/x" yields null,
        // which parse reports as an unknown argument.
        for (Flag flag : values()) {
            if (flag.argName.equals(arg)) {
                return flag;
            }
        }
        return null;
    }
}
