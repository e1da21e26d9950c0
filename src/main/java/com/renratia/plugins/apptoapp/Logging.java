package com.renratia.plugins.apptoapp;

/**
 * The older plugins' name for com.renratia.Logging, which Unity still calls by this name: one
 * switch and one set of log methods, inherited.
 */
public class Logging extends com.renratia.Logging {
}
