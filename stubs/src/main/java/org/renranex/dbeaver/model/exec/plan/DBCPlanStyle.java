// Stand-in for the host's plan styles.
package org.renranex.dbeaver.model.exec.plan;

public enum DBCPlanStyle {
    PLAN
}
