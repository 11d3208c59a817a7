/*
 * Declares five request routes as enum constants.
 */
package com.sx.sporeaimod.ai;

public enum AIRequestRoute { ACTION, DIALOGUE, META, WAR_STRATEGY, MEMORY_COMPACTION }
