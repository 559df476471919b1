/*
 * Defines the three actuator series, each with a code string and a numeric coefficient, and
 * findActuatorGroup finds a series by its code.
 */
package com.obronex.ameconnect.enums;

public enum ActuatorGroup {
    AM655("655", 0.0008885756744748978),
    AM658("658", 0.001311267860372581),
    AM685("685", 0.0006609489338264222);

    String group;
    double coefficient;

    ActuatorGroup(String group, double coefficient) {
        this.group = group;
        this.coefficient = coefficient;
    }

    public String getGroup() {
        return group;
    }

    public double getCoefficient() {
        return coefficient;
    }

    /**
     * Linear search by code that returns null when nothing matches. A null name also returns null,
     * because equals is called on the constant's code and not on the argument.
     */
    public static ActuatorGroup findActuatorGroup(String actuatorGroupName) {
        for (ActuatorGroup actuatorGroup : ActuatorGroup.values()){
            if (actuatorGroup.group.equals(actuatorGroupName)) {
                return actuatorGroup;
            }
        }
        return null;
    }
}
