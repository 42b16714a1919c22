package com.pelnevel.premium.plugin.youtube;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Set once YouTube's robot check was met and the mobile page had to stand in.
 */
public class RobotCheckState {
    public static final AtomicBoolean recaptchaState = new AtomicBoolean(false);
}
