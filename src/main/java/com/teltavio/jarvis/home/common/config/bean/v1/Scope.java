/*
 * Two-valued scope carried by a Variable, either LOCAL or GLOBAL.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

public enum Scope
{
    LOCAL,
    GLOBAL
}
