package com.talsatec.mtll.activity.view;

/** The configuration source the launcher's centre page keeps a field of; it calls nothing on it. */
public class ConfigSource {
}
