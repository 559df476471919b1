/*
 * Lists the known actuator models, each with the short title a device reports, a full display
 * title, a strength flag and the series group it belongs to. findActuator maps a reported title
 * and force value to one model. The same short title can appear twice, once as a weaker and once
 * as a stronger variant, and the force value decides between them.
 */
package com.obronex.ameconnect.enums;

import android.support.annotation.Nullable;

public enum Actuator {
    AMV24SD("AMV 24 SD", "AMV 658 24 SD", null, ActuatorGroup.AM658),
    AMV24SU("AMV 24 SU", "AMV 658 24 SU", null, ActuatorGroup.AM658),
    AME24SD("AME 24 SD","AME 658 24 SD", null, ActuatorGroup.AM658),
    AME24SU("AME 24 SU","AME 658 24 SU", null, ActuatorGroup.AM658),

    AMV230SD("AMV 230 SD","AMV 658 230 SD", null, ActuatorGroup.AM658),
    AMV230SU("AMV 230 SU","AMV 658 230 SU", null, ActuatorGroup.AM658),
    AME230SD("AME 230 SD","AME 658 230 SD", null, ActuatorGroup.AM658),
    AME230SU("AME 230 SU","AME 658 230 SU", null, ActuatorGroup.AM658),

    AMV24_WEAK("AMV 24", "AMV 655 24", false, ActuatorGroup.AM655),
    AME24_WEAK("AME 24","AME 655 24", false, ActuatorGroup.AM655),

    AMV230_WEAK("AMV 230", "AMV 655 230", false, ActuatorGroup.AM655),
    AME230_WEAK("AME 230", "AME 655 230", false, ActuatorGroup.AM655),

    AMV24_STRONG("AMV 24", "AMV 685 24", true, ActuatorGroup.AM685),
    AME24_STRONG("AME 24", "AME 685 24V", true, ActuatorGroup.AM685),

    AMV230_STRONG("AMV 230", "AMV 685 230", true, ActuatorGroup.AM685),
    AME230_STRONG("AME 230", "AME 685 230V", true, ActuatorGroup.AM685);

    String title;
    String fullTitle;
    /**
     * Null means the model matches at any force; true and false pick the side of the 1000 force
     * threshold the model belongs to.
     */
    @Nullable
    Boolean strong;
    ActuatorGroup actuatorGroup;

    Actuator(String title, String fullTitle, @Nullable Boolean strong, ActuatorGroup actuatorGroup) {
        this.title = title;
        this.fullTitle = fullTitle;
        this.strong = strong;
        this.actuatorGroup = actuatorGroup;
    }

    public String getTitle() {
        return title;
    }

    public String getFullTitle() {
        return fullTitle;
    }

    public ActuatorGroup getActuatorGroup() {
        return actuatorGroup;
    }

    /**
     * Scans in declaration order and returns the first model whose title matches and whose
     * strength fits fmu. Models with strong == null match any fmu, strong ones need fmu > 1000,
     * and weak ones need fmu <= 1000. For example, "AMV 24" with fmu 1200 skips AMV24_WEAK and
     * returns AMV24_STRONG, while fmu 1000 returns AMV24_WEAK. Returns null when no model fits.
     */
    public static Actuator findActuator(String actuatorName, int fmu) {
        for (Actuator actuator : Actuator.values()) {
            if (actuator.title.equals(actuatorName)) {
                if (actuator.strong == null || (actuator.strong && fmu > 1000) || (!actuator.strong && fmu <= 1000)) {
                    return actuator;
                }
            }
        }
        return null;
    }

}
