/*
 * Stand-in for the Facebook SDK 3 (com.facebook), which no registry serves: tokens are not kept
 * between sessions (the stand-in Session never loads one).
 */
package com.facebook;

public class NonCachingTokenCachingStrategy {
}
