package com.apptimize;

/**
 * The configuration handed to EventQueue; the queue only keeps it.
 */
public class ConfigStore {
}
