/*
 * Reuses all of MainActivity's behaviour unchanged under a separate activity class.
 */
package com.teltavio.jarvis.home.common;

public class TVActivity extends MainActivity {

}
