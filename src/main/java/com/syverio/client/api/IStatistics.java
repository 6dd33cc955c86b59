/*
 * Role events for statistics: creation, game entry and level-up, each with RoleInfo.
 */
package com.syverio.client.api;

import com.syverio.client.api.entity.RoleInfo;

public interface IStatistics {

    void onCreateRole(RoleInfo roleInfo);

    void onEnterGame(RoleInfo roleInfo);

    void onRoleLevelup(RoleInfo roleInfo);
}
