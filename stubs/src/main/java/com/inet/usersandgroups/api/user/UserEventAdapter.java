/*
 * Stand-in for the host framework's UserEventAdapter: a UserEventListener to extend that reacts to
 * nothing until a method is overridden.
 */
package com.inet.usersandgroups.api.user;

/**
 * A user event listener that does nothing by default.
 */
public class UserEventAdapter implements UserEventListener {
}
