/*
 * Chat user whose name is lower-cased before it is passed to EaseUser.
 */
package com.belvalin.android.healthcity_wonders.ui.hx.domain;

import com.hyphenate.easeui.domain.EaseUser;

/**
 * robot user entity
 */
public class RobotUser extends EaseUser {

    public RobotUser(String username) {
        super(username.toLowerCase());
    }

}
